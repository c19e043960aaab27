package com.fenrevo.fenrevo.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.ViewPager
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fenrevo.fenrevo.fragments.AdSliderFragmentNew
import com.fenrevo.fenrevo.objects.BikeServiceStation
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.services.MotoTaxiTripService
import com.fenrevo.fenrevo.views.TripView
import com.microsoft.clarity.N4.c
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import kotlinx.coroutines.Deferred
import pe.treep.app.R

class SearchResultDetailsActivity : AppCompatActivity() {

    private suspend fun initialLoad() {
        loadSearchResult()
    }

    private class PagerSelectionListener(private val fragments: ArrayList<AdSliderFragmentNew>) :
        ViewPager.OnPageChangeListener {

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int,
        ) {
        }

        override fun onPageSelected(position: Int) {
            try {
                // requireView() throws if the fragment's view is not created yet; the catch keeps
                // a page change from crashing the activity.
                fragments[position].initAdView(fragments[position].requireView())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    private class AdSliderAutoScroller(
        private val fragments: ArrayList<AdSliderFragmentNew>,
        private val activeViewPagerAdapter: c,
        private val activity: SearchResultDetailsActivity,
    ) : Runnable {
        /**
         * Starts at 1 because the pager already shows page 0, so the first tick moves to the
         * second page.
         */
        private var pageIndex = 1
        override fun run() {
            // Wraps back to the first page once the index passes the last fragment, so the slider
            // loops.
            if (pageIndex >= fragments.size) pageIndex = 0
            // Reports the ad only while the activity is resumed and the adapter has pages, so
            // nothing is logged for an ad that is off screen.
            if (activeViewPagerAdapter.count > 0 && activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
                val fragment = activeViewPagerAdapter.getItem(pageIndex) as AdSliderFragmentNew
                l0.d1(activity, fragment.ad.ad_id, "search_result_details")
            }
            // Uses the current index, then advances it for the next tick.
            activity.binding.g.setCurrentItem(pageIndex++, true)
        }
    }

    private class TripViewsUpdater(
        private val activity: SearchResultDetailsActivity,
    ) : (Throwable?) -> Unit {

        override fun invoke(it: Throwable?) {
            // Counts only non-walking legs, so the nth transit leg goes to the nth child of
            // publicTransitLegsLy; the layout must hold one TripView per such leg, in the same
            // order.
            var index = -1
            var legTrip: Leg

            for (leg in activity.result.secondaryLegs) {
                if (leg.mode != "WALK") {
                    index += 1
                    legTrip = leg
                    val tripView =
                        activity.binding.f.publicTransitLegsLy.children.elementAt(index) as TripView

                    leg.details?.route?.let {
                        // Adds a leading '#' when it is missing, e.g. "1A73E8" becomes "#1A73E8";
                        // values that already contain '#' are kept.
                        it.routeColor =
                            if (it.routeColor?.contains("#") == true) it.routeColor
                            else "#${it.routeColor}"

                        tripView.route = it
                    }

                    tripView.trip = legTrip
                    // Clears the view's drawn state so it redraws with the new trip and route.
                    tripView.resetDrawn()
                }

            }

            if (isMapInitialized(activity)) {
                initTripMode(activity)
            }

            // Restores trip mode only when a trip is running and this result is the one being
            // tracked; otherwise only the first route refreshes the map.
            if ((l0.q || l0.o_2) && activity.result == l0.s) {
                val tripSearchResult = activity.result
                getStepsList(
                    createArguments(
                        tripSearchResult,
                        activity.getLegSteps(),
                        activity.getTotalDistance(),
                        activity.getMainStops(),
                        activity.isTosPending()
                    ), activity
                )

                updateTripStatus(activity)

                activity.binding.t.m.showingTripModeResult = true
                hideSearchViews(activity)
                l0.O0(
                    activity,
                    "trip_mode_foreground",
                    C.G(activity.getCityConfig()).apply {
                        putString("started_from", activity.getTripId())
                    }
                )
            }
            else if (activity.getRouteIndex() == 0) onMapRefresh(activity)
        }
    }

    private class MarkerFadeOutListener(
        private val marker: Marker,
        private val iterator: MutableIterator<Marker>,
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}

        /**
         * Removes the marker from the map and from the stop-point list only after the fade
         * finishes; failures go to Crashlytics and do not stop the other fades.
         */
        override fun onAnimationEnd(animation: Animator) {
            try {
                marker.remove()
                iterator.remove()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationRepeat(animation: Animator) {}
    }

    private suspend fun updateStationMarkers(legs: Deferred<ArrayList<BikeServiceStation>>?, activity: SearchResultDetailsActivity, zoom: Float) {
        val stationsSnap = legs?.await()
        // Does nothing when the load gave no stations or the same list as before, which avoids
        // redrawing identical markers.
        if (stationsSnap != null && stationsSnap != activity.getLegs()) {
            val iterator = activity.getStopPoints().iterator()
            while (iterator.hasNext()) {
                val marker = iterator.next()
                // Fades old markers out over 300 ms instead of removing them at once.
                ObjectAnimator.ofFloat(marker, "alpha", 1f, 0f).setDuration(300).apply {
                    addListener(MarkerFadeOutListener(marker, iterator))
                    start()
                }
            }
            activity.setDriverRoute(stationsSnap)
            stationsSnap.forEach { station ->
                val markerOptions = MarkerOptions().apply {
                    // New markers start hidden; updateMarkerIcon shows them and fades them in once
                    // their icon has loaded.
                    visible(false)
                    position(LatLng(station.lat, station.lng))
                    zIndex(5.0f)
                }
                // Larger icons from zoom 19 upward, e.g. zoom 18.5 gives 10 and zoom 19 gives 15.
                val markerSize = if (zoom >= 19f) 15f else 10f
                val marker = activity.mMap.addMarker(markerOptions)
                marker?.let {
                    activity.onMarkerUpdate(station.typeIconUrl, it, markerSize, false)
                }
                marker?.let {
                    activity.getStopPoints().add(it)
                }
                marker?.tag = station
            }
        }
    }

    private class MarkerIconBitmapSubscriber(
        private val source: DataSource<CloseableReference<CloseableImage>?>,
        private val request: ImageRequest,
        private val activity: SearchResultDetailsActivity,
        private val markerSize: Float,
        private val isRealtime: Boolean,
        private val markerToBeUpdated: Marker
    ) : BaseBitmapDataSubscriber() {

        override fun onNewResultImpl(bitmap: Bitmap?) {
            // Acts only on the final, non-null bitmap and ignores partial results.
            if (source.isFinished && bitmap != null) {
                Log.d(
                    "SearchResultDetailsAct",
                    "setMarkerOptionsIcon / url: ${request.sourceUri}"
                )
                // Marker calls are posted to the UI thread because the map may only be changed
                // from the main thread.
                activity.runOnUiThread {
                    updateMarkerIcon(markerSize, activity, isRealtime, bitmap, markerToBeUpdated)
                }
                source.close()
            }
        }

        /**
         * Closes the source on failure so the pipeline can release it; the marker stays hidden.
         */
        override fun onFailureImpl(source: DataSource<CloseableReference<CloseableImage>?>) {
            source.close()
        }

        companion object {
            fun updateMarkerIcon(
                markerSize: Float,
                activity: SearchResultDetailsActivity,
                isRealtime: Boolean,
                bitmap: Bitmap,
                markerToBeUpdated: Marker
            ) {
                try {
                    val scaledSize = l0.I(markerSize, activity)
                    if (isRealtime) {
                        val imageSize = l0.o0(28f, activity)
                        val borderWidth = l0.o0(6f, activity)
                        val scaledBitmap = Bitmap.createScaledBitmap(
                            bitmap, l0.o0(scaledSize, activity), l0.o0(scaledSize, activity), true
                        )
                        val drawable = l0.b0(activity, R.drawable.ic_realtime_marker, borderWidth, borderWidth)
                        // The canvas is the 28 size plus a border on each side.
                        val finalBitmap = Bitmap.createBitmap(
                            imageSize + (borderWidth * 2),
                            imageSize + (borderWidth * 2),
                            Bitmap.Config.ARGB_8888
                        )
                        val canvas = Canvas(finalBitmap)
                        // The station icon is inset by two border widths; the realtime indicator
                        // is drawn over it from the top-left corner.
                        canvas.drawBitmap(scaledBitmap, (borderWidth * 2).toFloat(), (borderWidth * 2).toFloat(), null) // "inner drawable"
                        canvas.drawBitmap(drawable, 0f, 0f, null) // realtime indicator

                        markerToBeUpdated.setIcon(BitmapDescriptorFactory.fromBitmap(finalBitmap))
                    } else {
                        markerToBeUpdated.setIcon(
                            BitmapDescriptorFactory.fromBitmap(
                                Bitmap.createScaledBitmap(
                                    bitmap, l0.o0(scaledSize, activity), l0.o0(scaledSize, activity), true
                                )
                            )
                        )
                    }

                    // Shown only after the icon is set, so a marker never appears with the default
                    // pin.
                    markerToBeUpdated.isVisible = true

                    ObjectAnimator.ofFloat(
                        markerToBeUpdated, "alpha", 0f, 1f
                    ).setDuration(300).apply {
                        start()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

    private class TripCancelCallback(private val activity: SearchResultDetailsActivity) :
        (Boolean) -> Unit {

        fun onTripCancelResult(success: Boolean) {
            if (success) {
                activity.onUiTick()
                Toast.makeText(
                    activity,
                    activity.getString(R.string.trip_canceled_successfully),
                    Toast.LENGTH_SHORT
                ).show()
                // Stops tracking and the trip service before changing the driver state, so no
                // further updates arrive for the canceled trip.
                activity.stopTripTracking()
                activity.stopService(Intent(activity, MotoTaxiTripService::class.java))
                applyDriverState(DriverState.TRIP_CANCELED)
                l0.O0(activity, "moto_taxi_canceled", C.G(activity.getCityConfig()).apply {
                    putString("taxi_ride_id", activity.getTripStartTime().toString())
                    putString("from", "activity")
                })
            } else {
                // On failure the trip keeps running; only a message is shown.
                Toast.makeText(
                    activity,
                    activity.getString(R.string.error_canceling_trip_please_try_again),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        override fun invoke(p1: Boolean) {
            onTripCancelResult(p1)
        }

    }

    private class MarkerBitmapSubscriber(
        private val source: DataSource<CloseableReference<CloseableImage>?>,
        private val request: ImageRequest,
        private val activity: SearchResultDetailsActivity
    ) : BaseBitmapDataSubscriber() {

        override fun onNewResultImpl(bitmap: Bitmap?) {
            if (source.isFinished && bitmap != null) {
                Log.d(
                    "SearchResultDetailsAct",
                    "showSearchResult / onNewResultImpl, customMarkerUriA: ${request.sourceUri}"
                )
                activity.runOnUiThread {
                    applyCustomMarkerIcon(activity, bitmap)
                }
                source.close()
            }
        }

        override fun onFailureImpl(source: DataSource<CloseableReference<CloseableImage>?>) {
            source.close()
        }

        companion object {
            /**
             * The !! values throw when unset; the catch records that and leaves the origin
             * marker's icon as it was.
             */
            fun applyCustomMarkerIcon(activity: SearchResultDetailsActivity, bitmap: Bitmap) {
                try {
                    activity.getOriginMarker()?.setIcon(
                        BitmapDescriptorFactory.fromBitmap(
                            Bitmap.createScaledBitmap(
                                bitmap,
                                l0.o0(activity.getPickupIndex()!!, activity.baseContext),
                                l0.o0(activity.getPreviousZoom()!!, activity.baseContext),
                                true
                            )
                        )
                    )
                    activity.getOriginMarker()?.setAnchor(
                        activity.getEstimatedFare()!!,
                        activity.getEstimatedDistance()!!
                    )

                    activity.setDropIcon(bitmap)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

    /**
     * Accepts the location settings result and does nothing with it.
     */
    private object LocationSettingsIgnoreCallback : (LocationSettingsResponse?) -> Unit {
        override fun invoke(p1: LocationSettingsResponse?) {
        }
    }
}
