/*
 * Walks tripDetail.stops in order and places markers for them relative to one selected leg. The
 * leg's from and to stops go into mainStops without a marker. Stops between them get larger
 * visible markers and become the leg's reduced route stops. All other stops get faint markers that
 * stay hidden until the end, and then live trip mode is switched on.
 */
package com.fenrevo.fenrevo.activities

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.TripDetail
import com.microsoft.clarity.d5.l0

internal fun SearchResultDetailsActivity.routeStopsCoroutine(
    colorCode: Int,
    tripDetail: TripDetail,
    selectedLeg: Leg
) {
    // This flag is set at the from stop and cleared at the to stop, so it relies on the stops
    // being in travel order with from before to.
    var drawMarker = false
    val nearLoadStops = ArrayList<Stop>()
    for (s in tripDetail.stops) {
        if (selectedLeg.to.stopId == s.stopId) {
            this@routeStopsCoroutine.mainStops.add(s)
            drawMarker = false
        } else {
            if (selectedLeg.from.stopId == s.stopId) {
                this@routeStopsCoroutine.mainStops.add(s)
                drawMarker = true
            } else {
                var stopZoom = 12f
                if (drawMarker) stopZoom = 16f
                // getLatLng must not be null for these stops, or the !! throws.
                val mo = MarkerOptions()
                    .position(s.getLatLng()!!)
                    .zIndex(3f)
                    .anchor(0.5f, 0.5f)
                    .icon(
                        BitmapDescriptorFactory.fromBitmap(
                            l0.y(
                                this@routeStopsCoroutine,
                                colorCode,
                                stopZoom
                            )
                        )
                    )
                mo.visible(drawMarker)
                val marker: Marker? =
                    this@routeStopsCoroutine.mMap.addMarker(mo)
                marker?.tag = s

                // A stop outside the leg is kept in stopMarkers at alpha 0.2. A stop inside the
                // leg goes to busMarkers, markers and nearLoadStops.
                if (!drawMarker) {
                    marker?.alpha = 0.2f
                    if (marker != null) {
                        this@routeStopsCoroutine.stopMarkers.add(marker)
                    }
                } else {
                    if (marker != null) {
                        this@routeStopsCoroutine.busMarkers.add(marker)
                    }
                    this@routeStopsCoroutine.markers.add(s)

                    nearLoadStops.add(s)
                }
            }
        }
    }

    // The sublist spans the whole list. For stops A, F, B, C, T, D with F as from and T as to, B
    // and C are appended, and A and D stay faint markers.
    if (nearLoadStops.size > 0) this@routeStopsCoroutine.legSteps.addAll(
        nearLoadStops.subList(
            0,
            nearLoadStops.size
        )
    )
    // An empty leg still gets a new empty list, and nothing is set when details is null.
    if (nearLoadStops.size != 0) {
        selectedLeg.details?.reducedRouteStops = nearLoadStops
    } else selectedLeg.details?.reducedRouteStops = ArrayList()

    for (m in this@routeStopsCoroutine.stopMarkers) {
        // Every marker in stopMarkers is made visible, including any from earlier calls. The show
        // call repeats once per marker, only when the first leg's mode is neither BICYCLE nor CAR.
        if (this@routeStopsCoroutine.result.legs[0].mode != "BICYCLE" && this@routeStopsCoroutine.result.legs[0].mode != "CAR") this@routeStopsCoroutine.binding.o.show()
        m.isVisible = true
    }
    this@routeStopsCoroutine.setLiveTripActive(true)
}
