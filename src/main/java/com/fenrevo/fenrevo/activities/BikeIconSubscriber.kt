/*
 * Receives a decoded bike icon bitmap from a Fresco image request and turns it into one map marker
 * for each station in the activity's routePoints. The activity's current station gets its icon at
 * selectedSize, and every other station at normalSize. Marker creation is handed to
 * bikeMarkerCoroutine on the UI thread, and the data source is closed at the end or on failure.
 */
package com.fenrevo.fenrevo.activities

import android.graphics.Bitmap
import android.util.Log
import androidx.annotation.Nullable
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.objects.CityBikesStation
import com.microsoft.clarity.d5.l0

class BikeIconSubscriber(
    private val source: DataSource<CloseableReference<CloseableImage?>?>,
    private val request: ImageRequest,
    private val activity: SearchResultDetailsActivity,
    private val normalSize: Int,
    private val selectedSize: Int
) :
    BaseBitmapDataSubscriber() {
    override fun onNewResultImpl(@Nullable bitmap: Bitmap?) {
        // Intermediate or empty results are ignored, so markers are built only from the final
        // bitmap, and the source stays open until that result arrives.
        if (!source.isFinished || bitmap == null) {
            return
        }
        Log.d(
            "SearchResultDetailsAct",
            "drawClosestBikeStations / onNewResultImpl, configCiudad!!.conf.bikeIcon: " + request.sourceUri
        )
        // Each station is handled on its own: an exception is printed and reported to Crashlytics,
        // and the loop goes on to the next station.
        for (cityBikesStation in activity.routePoints) {
            try {
                // The selected station gets the icon in the selected size
                var icon = l0.w(
                    activity,
                    bitmap,
                    cityBikesStation.bikesAvailable,
                    normalSize
                )
                // The match uses equals against the activity's cityBikesStation, and the
                // normal-size icon built above is then dropped.
                if (cityBikesStation == activity.cityBikesStation) {
                    icon = l0.w(
                        activity,
                        bitmap,
                        cityBikesStation.bikesAvailable,
                        selectedSize
                    )
                }
                // Adding a marker touches the map, so the work is posted to the UI thread instead
                // of running on the callback's thread.
                activity.runOnUiThread {
                    activity.bikeMarkerCoroutine(
                        cityBikesStation,
                        icon
                    )
                }
            } catch (e: Exception){
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        // Closed once every station has been queued, while the posted marker tasks may still be
        // pending.
        source.close()
    }

    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage?>?>) {
        // On failure no markers are drawn and the source is only closed.
        dataSource.close()
    }
}
