package com.microsoft.clarity.c5

import org.json.JSONObject

/**
 * Arrivals at a stop of city 21's trolleybuses, keyed by path ("routeId") and trip: {"routeId",
 * "tripId", "arrivalTime", "isRealtime"}. Null when they can't be read. Blocking.
 */
class H(private val stopId: String) {

    fun a(): List<JSONObject>? = feedArrivals(stopId) { trip, entry ->
        entry.put("routeId", trip.optString("shape_id"))
        entry.put("tripId", trip.optString("trip_id"))
    }
}
