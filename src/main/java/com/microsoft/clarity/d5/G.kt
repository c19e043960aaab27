package com.microsoft.clarity.d5

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import java.lang.ref.WeakReference

/**
 * The user's location on the map screens: location updates per screen (keyed by a tag), the
 * my-location layer, centering on the user and the compass mode in which the camera follows the
 * user and their heading.
 */
class G {

    companion object a {
        /** Java reads the companion as G.Companion. */
        @JvmField
        val Companion: a = this

        private const val UPDATE_INTERVAL_MS = 5000L
        private const val UPDATE_DISTANCE_M = 5f
        private const val FOLLOW_ZOOM = 17f

        private class Owner(val activity: WeakReference<Activity>, val listener: LocationListener)

        private val owners = HashMap<String, Owner>()
        private var appContext: Context? = null
        private var map: WeakReference<GoogleMap>? = null

        /** Compass mode: the camera follows the user's position and heading. */
        private var compassMode = false

        /** The camera was sent elsewhere, so the screen should not center on the user again. */
        private var cameraMoved = false

        private fun hasPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        private fun onLocation(location: Location) {
            UalabeeUser.getInstance().setLocation(location)
            if (compassMode) follow(location)
        }

        private fun follow(location: Location) {
            val googleMap = map?.get() ?: return
            val position = CameraPosition.Builder()
                .target(LatLng(location.latitude, location.longitude))
                .zoom(FOLLOW_ZOOM)
                .bearing(if (location.hasBearing()) location.bearing else googleMap.cameraPosition.bearing)
                .tilt(45f)
                .build()
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position))
        }

        @SuppressLint("MissingPermission")
        private fun lastKnownLocation(context: Context): Location? {
            UalabeeUser.getInstance().location?.let { return it }
            if (!hasPermission(context)) return null
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        }

        private fun remove(tag: String) {
            val owner = owners.remove(tag) ?: return
            val manager = appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            manager?.removeUpdates(owner.listener)
        }

        /**
         * Starts the location updates of a screen (under [tag], or the screen's class name) and
         * shows the user on [googleMap] when it is there.
         */
        @JvmStatic
        @SuppressLint("MissingPermission")
        fun y(activity: Activity, googleMap: GoogleMap?, tag: String?) {
            appContext = activity.applicationContext
            if (googleMap != null) o(googleMap, activity)
            val key = tag ?: activity.javaClass.name
            if (owners.containsKey(key) || !hasPermission(activity)) return
            val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val listener = LocationListener { location -> onLocation(location) }
            val providers = manager.getProviders(true).filter {
                it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER
            }
            for (provider in providers) {
                manager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, listener, Looper.getMainLooper())
            }
            owners[key] = Owner(WeakReference(activity), listener)
            lastKnownLocation(activity)?.let { onLocation(it) }
        }

        /** Stops every location update a screen started, as it goes to the background. */
        @JvmStatic
        fun B(activity: Activity) {
            owners.filterValues { it.activity.get() == null || it.activity.get() === activity }
                .keys.toList().forEach { remove(it) }
            if (owners.isEmpty()) map = null
        }

        /** Stops the location updates started under [tag]. */
        @JvmStatic
        fun D(tag: String) {
            remove(tag)
        }

        /** The owner [tag] is gone for good: its updates stop, and with no owner left compass mode ends. */
        @JvmStatic
        fun z(tag: String) {
            remove(tag)
            if (owners.isEmpty()) {
                compassMode = false
                map = null
            }
        }

        /** Sets or clears compass mode. */
        @JvmStatic
        fun E(enabled: Boolean) {
            compassMode = enabled
        }

        /** Records that the camera was moved away from the user (true) or back to them (false). */
        @JvmStatic
        fun F(moved: Boolean) {
            cameraMoved = moved
        }

        /** Whether the camera was moved away from the user. */
        @JvmStatic
        fun t(): Boolean = cameraMoved

        /** Whether compass mode is on. */
        @JvmStatic
        fun r(): Boolean = compassMode

        /** Turns compass mode on and brings the camera to the user's position and heading. */
        fun k() {
            compassMode = true
            cameraMoved = false
            appContext?.let { context -> lastKnownLocation(context)?.let { follow(it) } }
        }

        /** Centers the map on the user's position. */
        @JvmStatic
        fun j(activity: Activity) {
            val googleMap = map?.get() ?: return
            val location = lastKnownLocation(activity) ?: return
            cameraMoved = false
            val zoom = maxOf(googleMap.cameraPosition.zoom, 16f)
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), zoom))
        }

        /**
         * Shows the my-location dot on [googleMap] when the app may read the location; the map is
         * the one centering and compass mode move.
         */
        @JvmStatic
        @SuppressLint("MissingPermission")
        fun o(googleMap: GoogleMap, context: Context) {
            map = WeakReference(googleMap)
            if (hasPermission(context)) {
                googleMap.isMyLocationEnabled = true
            }
        }
    }
}
