package com.microsoft.clarity.c5

import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import org.json.JSONArray
import org.json.JSONObject

/**
 * The scheduled arrivals at a stop: the next passing of each of the stop's paths, as
 * {"shapeId", "routeId" (the path, which the stop screen matches against a trip's shape),
 * "arrivalTime" ("HH:mm:ss"), "isRealtime": false}. Null when the API can't be read. Blocking.
 */
class G(private val stopId: String, private val transportTypeId: Int, private val cityId: Int) {

    fun a(): List<JSONObject>? {
        val arrivals = stopArrivals(cityId, stopId) ?: return null
        val list = ArrayList<JSONObject>()
        for (i in 0 until arrivals.length()) {
            val arrival = arrivals.optJSONObject(i) ?: continue
            val trip = arrival.optJSONObject("trip") ?: continue
            val type = trip.optJSONObject("route")?.optJSONObject("transport_type")?.optInt("transport_type_id", -1) ?: -1
            if (type != -1 && type != transportTypeId) continue
            val entry = JSONObject()
            entry.put("shapeId", trip.optString("shape_id"))
            entry.put("routeId", trip.optString("shape_id"))
            entry.put("arrivalTime", arrival.optString("arrival_time"))
            entry.put("isRealtime", false)
            list.add(entry)
        }
        return list
    }
}

/** The API's next arrivals at a stop (stops/getArrivals), or null when it can't be read. Blocking. */
internal fun stopArrivals(cityId: Int, stopId: String): JSONArray? = try {
    val body = JSONObject().put("city_id", cityId).put("stop_id", stopId)
    h.r(h.g() + "stops/getArrivals", body, "POST", a.a, UalabeeUser.getInstance().firebaseIdToken)
        .optJSONArray("result")
} catch (e: Exception) {
    e.printStackTrace()
    null
}

/**
 * The next arrivals at a stop of the city whose arrival feed the stop screen reads through B, F and
 * H (city 21), each made into an entry by [build] with its "arrivalTime" and "isRealtime" set.
 */
internal fun feedArrivals(stopId: String, build: (JSONObject, JSONObject) -> Unit): List<JSONObject>? {
    val arrivals = stopArrivals(FEED_CITY_ID, stopId) ?: return null
    val list = ArrayList<JSONObject>()
    for (i in 0 until arrivals.length()) {
        val arrival = arrivals.optJSONObject(i) ?: continue
        val trip = arrival.optJSONObject("trip") ?: continue
        val entry = JSONObject()
        entry.put("arrivalTime", arrival.optString("arrival_time"))
        // The API gives scheduled times only; none of them is a live position.
        entry.put("isRealtime", false)
        build(trip, entry)
        list.add(entry)
    }
    return list
}

/** The city whose stops these feeds serve (the stop screen asks them for city 21 only). */
internal const val FEED_CITY_ID = 21
