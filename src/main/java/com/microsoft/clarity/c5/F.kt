package com.microsoft.clarity.c5

import org.json.JSONObject

/**
 * Arrivals at a stop of city 21's buses, keyed by line name and headsign: {"routeShortName",
 * "headsign", "arrivalTime", "isRealtime"}. Null when they can't be read. Blocking.
 */
class F(private val stopId: String) {

    fun b(): List<JSONObject>? = feedArrivals(stopId) { trip, entry ->
        entry.put("routeShortName", trip.optJSONObject("route")?.optString("route_short_name"))
        entry.put("headsign", trip.optString("trip_headsign"))
    }
}
