/*
 * Builds the request body from the points in their order, with the city and the mode, and POSTs it
 * to the API. It then reads result.polyline from the answer.
 */
package com.microsoft.clarity.c5

import android.os.Bundle
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.Executors

/**
 * The road path through [points] in their order for [mode] (e.g. "car"), from the API
 * (routes/snapToRoads): the task gives a Bundle with the encoded "polyline".
 */
class E(private val cityId: Int, private val points: List<LatLng>, private val mode: String) {

    /**
     * The executor belongs to the companion, so all E instances share one thread and their
     * requests run one at a time in the order they are called.
     */
    fun b(): Task<Bundle> = Tasks.call(executor) {
        val pointsJson = JSONArray()
        for (point in points) pointsJson.put(JSONObject().put("lat", point.latitude).put("lng", point.longitude))
        val body = JSONObject().put("city_id", cityId).put("points", pointsJson).put("mode", mode)
        val response = h.r(h.g() + "routes/snapToRoads", body, "POST", a.a, UalabeeUser.getInstance().firebaseIdToken)
        // If "result" or its "polyline" is missing, an IOException is thrown, which makes the task
        // fail instead of completing without a path.
        val polyline = response.optJSONObject("result")?.optString("polyline", null)
            ?: throw IOException("no path from routes/snapToRoads: ${response.opt("result")}")
        Bundle().apply { putString("polyline", polyline) }
    }

    private companion object {
        val executor = Executors.newSingleThreadExecutor()
    }
}
