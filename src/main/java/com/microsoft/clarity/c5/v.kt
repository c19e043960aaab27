/*
 * Asks the API for the card recharge spots within a given radius of a point in the current city,
 * and completes with them read into BocaExpendio objects.
 */
package com.microsoft.clarity.c5

import android.app.Activity
import com.fenrevo.fenrevo.objects.BocaExpendio
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/** The places where the city's transport card is recharged, within [b]'s radius (metres) of a point. */
class v {

    companion object {
        @JvmStatic
        fun b(activity: Activity, center: LatLng, config: ConfigCiudad?, radius: Double): Task<ArrayList<BocaExpendio>> = apiTask {
            // The radius goes out as given, not worked out from the map zoom as the stop and
            // report lookups do.
            val body = JSONObject().put("city_id", requireCity(config).cityId).put("lat", center.latitude)
                .put("lng", center.longitude).put("radius", radius)
            // A reply without a "result" array gives an empty list, not an error.
            val items = postApi("rechargeSpots/getNearby", body).optJSONArray("result") ?: JSONArray()
            val spots = ArrayList<BocaExpendio>()
            for (i in 0 until items.length()) {
                // Each item is turned back into JSON text so Gson can fill a BocaExpendio from it;
                // an item that is not an object makes getJSONObject throw.
                spots.add(Gson().fromJson(items.getJSONObject(i).toString(), BocaExpendio::class.java))
            }
            spots
        }
    }
}
