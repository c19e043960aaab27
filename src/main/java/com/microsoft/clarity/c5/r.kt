package com.microsoft.clarity.c5

import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Stop
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.microsoft.clarity.d5.C
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the map shows around [b]'s target: completes with { the stops (ArrayList<Stop>), the
 * connection heartbeats of the users nearby (JSONArray) }. The heartbeats are only asked for
 * when the user shares their own ([b]'s publicHeartbeat); otherwise that slot is null.
 */
class r {

    companion object {
        @JvmStatic
        fun b(target: LatLng, zoom: Float, config: ConfigCiudad?, publicHeartbeat: Boolean): Task<Array<Any?>> = apiTask {
            val body = JSONObject().put("city_id", requireCity(config).cityId).put("lat", target.latitude)
                .put("lng", target.longitude).put("radius", visibleRadius(target, zoom))
            val stopsJson = postApi("stops/getNearby", body).optJSONArray("result") ?: JSONArray()
            val stops = ArrayList(C.L().decodeFromString(ListSerializer(Stop.serializer()), stopsJson.toString()))
            val heartbeats = if (publicHeartbeat) {
                postApi("users/getConnectionHeartbeats", body).optJSONArray("result") ?: JSONArray()
            } else null
            arrayOf<Any?>(stops, heartbeats)
        }
    }
}
