/*
 * Applies a Fresco bitmap as the start marker's icon. Once the watched source finishes with a
 * bitmap, the subscriber copies it, closes the source and posts the copy to the UI thread. There,
 * applyMarkerBitmap scales it, sets icon and anchor and passes it to setPickupIcon. A failed load
 * just closes its data source.
 */
package com.fenrevo.fenrevo.activities

import android.graphics.Bitmap
import android.util.Log
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.clarity.helpers.dpToPx

class MarkerIconSubscriber(
    private val source: DataSource<*>,
    private val request: ImageRequest,
    private val activity: SearchResultDetailsActivity
) : BaseBitmapDataSubscriber() {

    companion object {
        private fun applyMarkerBitmap(activity: SearchResultDetailsActivity, submittedBitmap: Bitmap) {
            try {
                // If startMarker is null, the size lookups here and the anchor below are skipped,
                // but setPickupIcon still runs; otherwise a null lastZoom2 or dropIndex throws.
                activity.startMarker?.setIcon(
                    BitmapDescriptorFactory.fromBitmap(
                        Bitmap.createScaledBitmap(
                            submittedBitmap,
                            activity.lastZoom2!!.dpToPx(activity.baseContext),
                            activity.dropIndex!!.dpToPx(activity.baseContext),
                            true
                        )
                    )
                )
                activity.startMarker?.setAnchor(activity.lastZoom!!, activity.cachedZoom!!)
                activity.setPickupIcon(submittedBitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                // A null size or anchor value, or any other failure, is reported to Crashlytics
                // instead of crashing the UI thread.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Only the failing data source is closed, and the marker keeps its current icon.
     */
    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
        dataSource.close()
    }

    override fun onNewResultImpl(bitmap: Bitmap?) {
        // Intermediate results arrive before the source finishes; they are ignored and leave it
        // open.
        if (source.isFinished && bitmap != null) {
            Log.d(
                "SearchResultDetailsAct", "showSearchResult / onNewResultImpl, " +
                        "customMarkerUriB: ${request.sourceUri}"
            )
            // Map markers must be changed on the UI thread, while Fresco may deliver results on a
            // background thread.
            // The bitmap is copied because Fresco may release the original once this callback returns.
            val copy: Bitmap? = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
            // A null copy means the bitmap could not be copied; no icon is applied, yet the source
            // is still closed.
            if (copy != null) activity.runOnUiThread { applyMarkerBitmap(activity, copy) }
            source.close()
        }
    }
}
