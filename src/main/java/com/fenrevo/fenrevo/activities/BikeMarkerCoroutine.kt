/*
 * Adds a visible marker at the station's coordinates with the given icon, at z-index 5, above the
 * stop markers.
 */
package com.fenrevo.fenrevo.activities

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.fenrevo.fenrevo.objects.CityBikesStation

internal fun SearchResultDetailsActivity.bikeMarkerCoroutine(
    cityBikesStation: CityBikesStation,
    icon: BitmapDescriptor?
) {
    val mp = MarkerOptions()
        .position(LatLng(cityBikesStation.lat, cityBikesStation.lng))
        .icon(icon)
        .visible(true)
        .zIndex(5f)

    // The marker's tag holds the station so code holding the marker can get it back. If addMarker
    // returns null, nothing is tagged.
    mMap.addMarker(mp)?.tag = cityBikesStation
}
