package com.microsoft.clarity.X4

import android.hardware.SensorManager
import com.fenrevo.fenrevo.objects.SearchResult
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

/** What the routine trips picker sends its view model (e5.o). */
sealed class d {

    /** The user confirms the ticked trips. */
    object a : d()

    /** The screen is shown: the map turns with the phone's heading. */
    class b(private val sensorManager: SensorManager, private val map: GoogleMap?) : d() {
        fun a(): SensorManager = sensorManager
        fun b(): GoogleMap? = map
    }

    /** Find the trips from [from] to [to], leaving (or arriving, [arriveAt]) at [time] (epoch ms). */
    class c(private val from: LatLng?, private val to: LatLng?, private val time: String, private val arriveAt: Boolean) : d() {
        fun a(): LatLng? = from
        fun b(): LatLng? = to
        fun c(): String = time
        fun d(): Boolean = arriveAt
    }

    /** The trips already chosen for the routine (lists of ItinerarySteps). */
    class d_2(private val trips: List<*>) : d() {
        fun a(): List<*> = trips
    }

    /** A trip was tapped (ticked or unticked). */
    class e(private val trip: SearchResult) : d() {
        fun a(): SearchResult = trip
    }

    /** The screen is hidden: the heading is no longer followed. */
    class f(private val sensorManager: SensorManager) : d() {
        fun a(): SensorManager = sensorManager
    }
}
