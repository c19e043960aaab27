/*
 * Applies a loaded image as markerA's icon. It acts only once the data source has finished and the
 * bitmap is non-null. It then copies the bitmap, keeping its config or falling back to ARGB_8888.
 * On the UI thread it sets markerA's anchor from iconAAnchorX/Y, stores the bitmap on the
 * activity, and rebuilds the icon from startAddress. The source is closed after both success and
 * failure.
 */
package com.fenrevo.fenrevo.activities

import android.graphics.Bitmap
import android.util.Log
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.google.firebase.crashlytics.FirebaseCrashlytics

class MarkerBitmapSubscriber(
    private val source: DataSource<CloseableReference<CloseableImage>>,
    private val activity: SearchPreviewActivity
) : BaseBitmapDataSubscriber() {
    override fun onNewResultImpl(bitmap: Bitmap?) {
        // Intermediate or empty results are ignored, so only the final bitmap is applied.
        if (!source.isFinished || bitmap == null) return
        Log.d("SearchPreviewActivity", "onMarkerDragEnd / onNewResultImpl, URL: " + activity.iconAUri)
        // The copy must outlive this callback, because the source is closed just below, before the
        // UI-thread work runs.
        val markerBitmap = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        activity.runOnUiThread { if (markerBitmap != null) applyMarkerBitmap(activity, markerBitmap) }
        source.close()
    }

    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        dataSource.close()
    }

    private fun applyMarkerBitmap(activity: SearchPreviewActivity, bitmap: Bitmap) {
        try {
            if (activity.markerA != null) {
                activity.markerA!!.setAnchor(activity.iconAAnchorX!!, activity.iconAAnchorY!!)
            }
            activity.setMarkerABitmap(bitmap)
            activity.markerA?.setIcon(activity.createMarkerIconFor(activity.startAddress, true))
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
