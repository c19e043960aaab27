/*
 * Stores GPS arrivals for the leg's city, route and direction on the leg, then builds its wait
 * step; any null among them throws.
 */
package com.fenrevo.fenrevo.activities

import com.fenrevo.fenrevo.objects.Leg
import com.microsoft.clarity.helpers.TransitApi

suspend fun Leg.gpsArrivalsLambda(activity: SearchResultDetailsActivity) {
    gpsArrivals = TransitApi.getGpsArrivals(
        activity.cityConfig!!.cityId,
        routeId!!,
        details?.direction_id!!
    )

    activity.createWaitStep(this)
}

class GpsArrivalsLambda (
    private val currentLeg: Leg,
    private val activity: SearchResultDetailsActivity
) {}
