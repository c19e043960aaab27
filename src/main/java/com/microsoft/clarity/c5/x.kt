package com.microsoft.clarity.c5

import android.content.Context
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONObject

/**
 * Finds the address at a point of the city with the Photon geocoder. Completes with the place's
 * properties (name, street, housenumber, city, state, osm_id …) plus "address", the text shown
 * for it; null when nothing is there. A cancelled [token] cancels the task.
 */
class x {

    companion object {
        private fun addressOf(properties: JSONObject): String {
            val street = listOf(properties.optString("street"), properties.optString("housenumber"))
                .filter { it.isNotEmpty() }.joinToString(" ")
            val place = properties.optString("name").ifEmpty { street }.ifEmpty { properties.optString("city") }
            val city = properties.optString("city")
            return if (city.isNotEmpty() && city != place) "$place, $city" else place
        }

        @JvmStatic
        fun b(config: ConfigCiudad?, latLng: LatLng, context: Context, token: CancellationToken?): Task<JSONObject> {
            val source = if (token != null) TaskCompletionSource<JSONObject>(token) else TaskCompletionSource()
            Thread {
                try {
                    val url = n.photonUrl(config, context, "reverse")
                        .addQueryParameter("lat", latLng.latitude.toString())
                        .addQueryParameter("lon", latLng.longitude.toString())
                        .addQueryParameter("limit", "1")
                        .build()
                    val properties = n.getJson(url).optJSONArray("features")?.optJSONObject(0)
                        ?.optJSONObject("properties")
                    properties?.put("address", addressOf(properties))
                    source.trySetResult(properties)
                } catch (e: Exception) {
                    source.trySetException(e)
                }
            }.start()
            return source.task
        }
    }
}
