/*
 * Handles the result of a location request for SearchPreviewActivity. On success it pans the map
 * to the reported point over 750 ms and stores that point as currentLocation. It then
 * reverse-geocodes the point to one address and gives the first comma-separated part to the
 * activity as the start text and origin, moving markerA there too. Any geocoding or lookup failure
 * is caught and shown as a short toast. If the task itself fails, it logs the exception locally
 * and to Crashlytics and leaves the map untouched.
 */
package com.fenrevo.fenrevo.activities

import android.location.Geocoder
import android.location.Location
import android.util.Log
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.clarity.d5.l0
import pe.treep.app.R
import java.util.Locale

class CurrentLocationCompleteListener(private val activity: SearchPreviewActivity) : OnCompleteListener<Location?> {
    override fun onComplete(task: Task<Location?>) {
        if (task.isSuccessful) {
            val location = task.result
            // A missing location falls back to (0, 0)
            activity.mMap.animateCamera(CameraUpdateFactory.newLatLng(LatLng(location?.latitude ?: 0.0, location?.longitude ?: 0.0)), 750, null)
            // currentLocation must be set before geocoding, because the steps below read it back
            // rather than using the task result.
            activity.currentLocation = LatLng(location?.latitude ?: 0.0, location?.longitude ?: 0.0)
            val gcd = Geocoder(activity, Locale.getDefault())
            try {
                val addresses = activity.currentLocation?.let { gcd.getFromLocation(it.latitude, it.longitude, 1) }
                // Only the text before the first comma is kept, so "A, B, C" becomes "A". A null
                // or empty address list throws here and ends in the toast below.
                val startAddressBits = addresses!![0].getAddressLine(0).split(",")
                activity.updateAddressText(click = true, startAddressBits[0])
                activity.currentLocation?.let { position ->
                    activity.markerA?.position = position
                    activity.setPlaceFrom(startAddressBits[0], position, true)
                }
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    R.string.unable_to_get_location, Toast.LENGTH_SHORT
                )
                    .show()
            }
        } else {
            Log.e("SearchPreviewActivity", task.exception.toString(), task.exception)
            val route = l0.k0()
            val logger = FirebaseCrashlytics.getInstance()
            // The Crashlytics breadcrumb is logged before the exception is recorded, so it appears
            // with that report.
            logger.log("E/" + CurrentLocationCompleteListener::class.java.name + "SearchPreviewActivity.onComplete:Route: $route")
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(task.exception!!)
        }
    }
}
