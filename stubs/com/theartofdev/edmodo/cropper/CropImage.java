/*
 * Stand-in for android-image-cropper's CropImage (the library is not served), under the short names the app
 * calls: a(uri) builds the crop request that CropImageActivity answers with request code 203 (204 on error),
 * b(intent) reads its result, h/j/k answer where a picked image is and which permissions it needs, and
 * n / toOvalBitmap cut a bitmap to an oval.
 */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

public final class CropImage {

    /** The request code of the crop activity, and the result code it gives when the crop failed. */
    static final int CROP_REQUEST_CODE = 203;
    static final int CROP_ERROR_RESULT_CODE = 204;

    static final String EXTRA_SOURCE = "crop_source";
    static final String EXTRA_GUIDELINES = "crop_guidelines";
    static final String EXTRA_SHAPE = "crop_shape";
    static final String EXTRA_ASPECT_X = "crop_aspect_x";
    static final String EXTRA_ASPECT_Y = "crop_aspect_y";
    static final String EXTRA_FIXED_ASPECT = "crop_fixed_aspect";
    static final String EXTRA_OUTPUT_WIDTH = "crop_output_width";
    static final String EXTRA_OUTPUT_HEIGHT = "crop_output_height";
    static final String EXTRA_RESULT_URI = "crop_result_uri";
    static final String EXTRA_ERROR = "crop_error";

    private CropImage() {
    }

    /** A crop request for the image at uri (activity(uri)). */
    public static ActivityBuilder a(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** The result the crop activity gave in data (getActivityResult), or null when it gave none. */
    public static ActivityResult b(Intent data) {
        if (data == null) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    /**
     * Where the picked image is (getPickImageResultUri): the picker's data, or, for a camera capture that
     * returns none, the capture file in the external cache.
     */
    public static Uri h(Context context, Intent data) {
        boolean camera = data == null || data.getData() == null
                || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction());
        if (!camera) return data.getData();
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return Uri.fromFile(new File(dir, "pickImageResult.jpeg"));
    }

    /**
     * Whether the camera permission must be asked for before taking a picture
     * (isExplicitCameraPermissionRequired): the app declares it and it is not granted yet.
     */
    public static boolean j(Context context) {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.CAMERA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether reading uri needs the storage permission first (isReadExternalStoragePermissionsRequired):
     * it is not granted and the image cannot be opened without it.
     */
    public static boolean k(Context context, Uri uri) {
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null;
        } catch (Exception e) {
            return true;
        }
    }

    /** toOvalBitmap under its short name. */
    public static Bitmap n(Bitmap bitmap) {
        return toOvalBitmap(bitmap);
    }

    /** A copy of bitmap cut to the oval that fills it (a circle for a square bitmap), transparent outside. */
    public static Bitmap toOvalBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawOval(new RectF(0, 0, width, height), paint);
        return output;
    }

    /** A crop request: its options, and i(activity) to start the crop activity for request code 203. */
    public static final class ActivityBuilder {
        private final Uri source;
        private CropImageView.d guidelines = CropImageView.d.OFF;
        private CropImageView.c shape = CropImageView.c.RECTANGLE;
        private int aspectX = 1;
        private int aspectY = 1;
        private boolean fixedAspect;
        private int outputWidth;
        private int outputHeight;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /** setGuidelines. */
        public ActivityBuilder f(CropImageView.d guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /** setCropShape. */
        public ActivityBuilder d(CropImageView.c shape) {
            this.shape = shape;
            return this;
        }

        /** setAspectRatio: the frame's width to height, kept when e(true) fixes it. */
        public ActivityBuilder c(int aspectX, int aspectY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            return this;
        }

        /** setFixAspectRatio. */
        public ActivityBuilder e(boolean fixedAspect) {
            this.fixedAspect = fixedAspect;
            return this;
        }

        /** setRequestedSize: the crop is scaled down to fit inside width x height pixels. */
        public ActivityBuilder g(int width, int height) {
            this.outputWidth = width;
            this.outputHeight = height;
            return this;
        }

        /** start(activity). */
        public void i(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class)
                    .putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_GUIDELINES, guidelines.name())
                    .putExtra(EXTRA_SHAPE, shape.name())
                    .putExtra(EXTRA_ASPECT_X, aspectX)
                    .putExtra(EXTRA_ASPECT_Y, aspectY)
                    .putExtra(EXTRA_FIXED_ASPECT, fixedAspect)
                    .putExtra(EXTRA_OUTPUT_WIDTH, outputWidth)
                    .putExtra(EXTRA_OUTPUT_HEIGHT, outputHeight);
            activity.startActivityForResult(intent, CROP_REQUEST_CODE);
        }
    }

    /** What the crop activity gave: g() the cropped image's Uri (getUri), c() the failure (getError). */
    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri g() {
            return uri;
        }

        public Exception c() {
            return error;
        }
    }
}
