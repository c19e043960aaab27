package com.microsoft.clarity.L4

import com.google.android.gms.maps.model.LatLng

/**
 * Gives the position between two points for a fraction of the way, to move a marker smoothly.
 */
interface c {
    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng
}
