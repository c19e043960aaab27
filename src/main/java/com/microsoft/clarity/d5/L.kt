package com.microsoft.clarity.d5

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.view.View
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import com.squareup.picasso.Picasso

/**
 * Pictures: photos taken with the camera, and icons loaded from the network into a view.
 */
class L {

    companion object {
        /** Longest side of a photo read for upload. */
        private const val MAX_SIDE = 1600

        /**
         * Shows the icon at [iconUrl] in [imageView]; the view is hidden when there is no icon.
         */
        @JvmStatic
        fun a(iconUrl: String?, imageView: ImageView, context: Context) {
            if (iconUrl.isNullOrEmpty()) {
                imageView.visibility = View.GONE
                return
            }
            imageView.visibility = View.VISIBLE
            Picasso.get().load(iconUrl).into(imageView)
        }

        /**
         * Reads the photo at [path], scaled down to at most [MAX_SIDE] pixels a side and turned
         * upright as the camera's orientation tag says; null when it can't be read.
         */
        @JvmStatic
        fun b(context: Context, path: String?): Bitmap? {
            if (path.isNullOrEmpty()) return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sampleSize = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SIDE) sampleSize *= 2
            val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                ?: return null
            val degrees = try {
                when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } catch (e: Exception) {
                0f
            }
            if (degrees == 0f) return bitmap
            val matrix = Matrix().apply { postRotate(degrees) }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
    }
}
