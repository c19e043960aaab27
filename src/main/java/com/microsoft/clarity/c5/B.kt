package com.microsoft.clarity.c5

import org.json.JSONObject

/**
 * Arrivals at a stop of city 21's trains, keyed by line and direction: {"routeId", "directionId",
 * "arrivalTime", "isRealtime"}. Null when they can't be read. Blocking.
 */
class B(private val stopId: String) {

    fun a(): List<JSONObject>? = feedArrivals(stopId) { trip, entry ->
        // Line ids of the feed carry no agency prefix ("12:345" is line "345").
        entry.put("routeId", trip.optString("route_id").substringAfter(':'))
        entry.put("directionId", trip.optInt("direction_id"))
    }
}
