/*
 * Loads route details for a search result and draws each non-walking leg as a trip step. If the
 * legs already hold details, it draws them at once and stops. Otherwise it awaits the overlay
 * controller's list, attaches each entry to the leg with the matching shapeId, and records its
 * route and marker type. Afterwards it shows the data-source label, joins routeJobs, shows the
 * start button and reports the result as loaded.
 */
package com.fenrevo.fenrevo.activities

import android.view.View
import com.microsoft.clarity.d5.l0
import com.fenrevo.fenrevo.objects.CommonResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import pe.treep.app.R

class RouteDetailsLoader(
    private val result: CommonResult,
    private val activity: SearchResultDetailsActivity,
    private val transferColors: ArrayList<Int>,
    private var routeJobs: ArrayList<Job>?
) {
    suspend fun load(scope: CoroutineScope) {
        val firstLeg = result.secondaryLegs.firstOrNull { it?.mode != "WALK" }
        // Legs already carry their trip details: draw them directly
        if (firstLeg?.details != null) {
            // Index counts only non-walking legs and picks both transferColors and routeMarkers.
            // This path returns without joining routeJobs or showing the start button.
            val legs = result.secondaryLegs.filter { it?.mode != "WALK" }
            legs.forEachIndexed { index, leg ->
                val currentLeg = leg
                val routeColor = transferColors[index]
                val details = leg.details

                if (details == null) {
                    return@forEachIndexed
                }
                activity.showTripStep(scope, details, currentLeg, routeColor, activity.routeMarkers[index].color, routeJobs)
            }
            return
        }

        // A null list ends loading here, before the start button is shown.
        val list = activity.mapOverlayController?.await() ?: return

        for (n in list.indices) {
            activity.routeList.add(list[n].route)
            // single throws unless exactly one leg has this shapeId.
            val leg = activity.searchResult.secondaryLegs.single { l ->
                l?.shapeId == list[n].shapeId
            }
            leg.details = list[n]
            // Arrival polling starts only when realtime is enabled and the leg has both a route id
            // and a direction id. It runs in its own coroutine so the loop does not wait for it.
            if(activity.cityConfig?.conf?.realtimeHubEnabled == true && leg.routeId != null && leg.details != null) {
                if (leg.details!!.direction_id != null) {
                    scope.launch {
                        leg.gpsArrivalsLambda(activity)
                    }
                }
            }

            var color = activity.routeMarkers[n].color
            val route = list[n].route
            route.transportType = activity.routeMarkers[n]

            // When there are transfers and the last step's marker equals the first one, the last
            // step gets the second-trip colour so the two routes look different.
            if (result.transfers > 0 && n == list.size - 1 && activity.routeMarkers[0] == activity.routeMarkers[n]) {
                color = activity.resources.getColor(R.color.second_trip_poly_color).toString()
            }
            activity.showTripStep(scope, list[n], leg, transferColors[n], color, routeJobs)
        }

        activity.binding.dataSource.visibility = View.GONE

        // The label names the first trip point and adds the second only when it differs.
        if (activity.tripPoints.size > 0) {
            val tripPointStr = StringBuilder(activity.getString(R.string.data_source_from, activity.tripPoints[0]))

            if (activity.tripPoints.size > 1) {
                if (activity.tripPoints[0] != activity.tripPoints[1]) {
                    tripPointStr.append(" y ${activity.tripPoints[1]}")
                }
            }
            activity.binding.dataSource.visibility = View.VISIBLE

            activity.binding.dataSource.text = tripPointStr
            activity.binding.dataSource.setOnClickListener { showTransportTypes(activity, it) }
        }

        // Every drawing job must finish before the start button appears and the result is
        // reported.
        routeJobs?.joinAll()

        activity.binding.startTripButton.show()
        activity.onRouteDetailsLoaded(activity.searchResult)
    }

    companion object {
        private fun showTransportTypes(activity: SearchResultDetailsActivity, it: View) {
            l0.p1(activity, activity.tripPoints, activity.cityConfig!!.transportTypes)
        }
    }
}
