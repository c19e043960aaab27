/*
 * Mirrors the markerA image handling for markerB. It waits for the data source to finish with a
 * non-null bitmap and logs the request's sourceUri. It then copies the bitmap and, on the UI
 * thread, sets markerB's anchor from iconBAnchorX/Y, stores the bitmap through setMarkerBBitmap,
 * and rebuilds the icon from endAddress with false. Failures only close the source, and the icon
 * stays unchanged.
 */
package com.fenrevo.fenrevo.activities

import android.graphics.Bitmap
import android.util.Log
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics

class SecondaryMarkerBitmapSubscriber(
    private val source: DataSource<CloseableReference<CloseableImage>>,
    private val request: ImageRequest,
    private val activity: SearchPreviewActivity
) : BaseBitmapDataSubscriber() {
    override fun onNewResultImpl(bitmap: Bitmap?) {
        // Partial results are skipped; only the finished, non-null bitmap goes on to the marker.
        if (!source.isFinished || bitmap == null) return
        Log.d("SearchPreviewActivity", "onMarkerDragEnd / onNewResultImpl, URL: " + request.sourceUri)
        // The bitmap is copied before the source is closed below, so the UI-thread task never
        // reads a released image.
        val markerBitmap = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
        activity.runOnUiThread { if (markerBitmap != null) applyMarkerBitmap(activity, markerBitmap) }
        source.close()
    }

    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        dataSource.close()
    }

    private fun applyMarkerBitmap(activity: SearchPreviewActivity, bitmap: Bitmap) {
        try {
            if (activity.markerB != null) {
                activity.markerB!!.setAnchor(activity.iconBAnchorX!!, activity.iconBAnchorY!!)
            }
            activity.setMarkerBBitmap(bitmap)
            activity.markerB?.setIcon(activity.createMarkerIconFor(activity.endAddress, false))
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
