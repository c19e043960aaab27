/*
 * Stand-in for android-image-cropper's CropImageView (the library is not served): the view of
 * CropImageActivity that shows the image with a crop frame the user drags (inside to move it, at its
 * lower-right corner to resize it), plus the option enums under the short names the app calls,
 * d = Guidelines and c = CropShape.
 */
package com.theartofdev.edmodo.cropper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {

    /** Guidelines: whether the frame shows its rule-of-thirds lines. */
    public enum d { OFF, ON }

    /** CropShape: the frame drawn over the image (the crop itself is the frame's rectangle). */
    public enum c { RECTANGLE, OVAL }

    private static final float MIN_FRAME = 32f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final RectF shown = new RectF();
    private Bitmap bitmap;
    private d guidelines = d.OFF;
    private c shape = c.RECTANGLE;
    private float aspect;
    private float lastX;
    private float lastY;
    private boolean resizing;
    private boolean dragging;

    public CropImageView(Context context) {
        super(context);
    }

    /**
     * Shows bitmap with the starting frame: the largest one of aspectX:aspectY, centred, when the ratio
     * is fixed, else the whole image.
     */
    void setImage(Bitmap bitmap, d guidelines, c shape, int aspectX, int aspectY, boolean fixedAspect) {
        this.bitmap = bitmap;
        this.guidelines = guidelines;
        this.shape = shape;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        aspect = fixedAspect && aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0f;
        float frameWidth = width;
        float frameHeight = height;
        if (aspect > 0) {
            frameWidth = Math.min(width, height * aspect);
            frameHeight = frameWidth / aspect;
        }
        frame.set((width - frameWidth) / 2, (height - frameHeight) / 2, (width + frameWidth) / 2, (height + frameHeight) / 2);
        invalidate();
    }

    /** The frame in the image's pixels. */
    Rect getCropRect() {
        Rect rect = new Rect();
        frame.round(rect);
        rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect;
    }

    private float scale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = scale();
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        shown.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        canvas.drawBitmap(bitmap, null, shown, paint);

        RectF onScreen = new RectF(left + frame.left * scale, top + frame.top * scale,
                left + frame.right * scale, top + frame.bottom * scale);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(shown, Path.Direction.CW);
        if (shape == c.OVAL) outside.addOval(onScreen, Path.Direction.CW);
        else outside.addRect(onScreen, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawPath(outside, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        if (shape == c.OVAL) canvas.drawOval(onScreen, paint);
        canvas.drawRect(onScreen, paint);
        if (guidelines == d.ON) {
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            for (int i = 1; i < 3; i++) {
                float x = onScreen.left + onScreen.width() * i / 3;
                float y = onScreen.top + onScreen.height() * i / 3;
                canvas.drawLine(x, onScreen.top, x, onScreen.bottom, paint);
                canvas.drawLine(onScreen.left, y, onScreen.right, y, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(onScreen.right, onScreen.bottom, 8 * getResources().getDisplayMetrics().density, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        float scale = scale();
        float x = (event.getX() - shown.left) / scale;
        float y = (event.getY() - shown.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float reach = 24 * getResources().getDisplayMetrics().density / scale;
                resizing = Math.hypot(x - frame.right, y - frame.bottom) <= reach;
                dragging = !resizing && frame.contains(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (resizing) resizeTo(x, y);
                else if (dragging) moveBy(x - lastX, y - lastY);
                invalidate();
                break;
            default:
                resizing = dragging = false;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private void moveBy(float dx, float dy) {
        dx = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, dx));
        dy = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, dy));
        frame.offset(dx, dy);
    }

    private void resizeTo(float x, float y) {
        float width = Math.max(MIN_FRAME, Math.min(bitmap.getWidth() - frame.left, x - frame.left));
        float height = Math.max(MIN_FRAME, Math.min(bitmap.getHeight() - frame.top, y - frame.top));
        if (aspect > 0) {
            float widest = Math.min(bitmap.getWidth() - frame.left, (bitmap.getHeight() - frame.top) * aspect);
            width = Math.min(widest, Math.max(width, height * aspect));
            height = width / aspect;
        }
        frame.right = frame.left + width;
        frame.bottom = frame.top + height;
    }
}
