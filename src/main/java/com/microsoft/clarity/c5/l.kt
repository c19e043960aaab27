package com.microsoft.clarity.c5

import android.app.Activity
import com.fenrevo.fenrevo.objects.AffectedRoute
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * The lines that pass near a point of the city (the routes a new map report may affect), one
 * entry per line and direction, grouped by line.
 */
class l {

    companion object {
        private const val RADIUS_METRES = 300

        @JvmStatic
        fun c(position: LatLng, config: ConfigCiudad?, activity: Activity): Task<ArrayList<AffectedRoute>> = apiTask {
            val body = JSONObject().put("city_id", requireCity(config).cityId).put("lat", position.latitude)
                .put("lng", position.longitude).put("radius", RADIUS_METRES)
            val items = postApi("routes/getNearby", body).optJSONArray("result") ?: JSONArray()
            val routes = ArrayList<AffectedRoute>()
            for (i in 0 until items.length()) {
                routes.add(Gson().fromJson(items.getJSONObject(i).toString(), AffectedRoute::class.java))
            }
            routes.sortBy { it.routeId }
            routes
        }
    }
}
