package com.microsoft.clarity.c5

import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import org.json.JSONArray
import org.json.JSONObject

/** The users' map reports that are still valid. */
class p0 {

    companion object {
        /** The reports around what the map shows at [target] and [zoom], as a JSON array. */
        @JvmStatic
        fun c(target: LatLng, zoom: Float, config: ConfigCiudad?): Task<JSONArray> = apiTask {
            val body = JSONObject().put("city_id", requireCity(config).cityId).put("lat", target.latitude)
                .put("lng", target.longitude).put("radius", visibleRadius(target, zoom))
            postApi("userReports/getNearby", body).optJSONArray("result") ?: JSONArray()
        }

        /** All the city's reports: the API's answer, with the reports under "result". */
        @JvmStatic
        fun e(config: ConfigCiudad?): Task<JSONObject> = apiTask {
            postApi("userReports/getByCity", JSONObject().put("city_id", requireCity(config).cityId))
        }
    }
}
