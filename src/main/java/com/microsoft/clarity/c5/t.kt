package com.microsoft.clarity.c5

import android.content.Context
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import pe.treep.app.R

/**
 * Looks up the place a text names in the city and completes with its first result: from HERE
 * autosuggest while HERE requests are available (a result with "title", "position" [lat, lng],
 * "vicinity" and "resultType"), otherwise from Photon (a GeoJSON feature). Null when nothing is
 * found.
 */
class t {

    companion object {
        private fun hereResult(config: ConfigCiudad?, text: String, context: Context): JSONObject? {
            val url = "https://places.api.here.com/places/v1/autosuggest".toHttpUrl().newBuilder()
                .addQueryParameter("q", text)
                .addQueryParameter("app_id", context.getString(R.string.here_maps_app_id))
                .addQueryParameter("app_code", context.getString(R.string.here_maps_app_token))
                .addQueryParameter("size", "5")
            if (config != null) {
                url.addQueryParameter("at", "${config.mapConf.mapCenterLat},${config.mapConf.mapCenterLng}")
            }
            val results = n.getJson(url.build()).optJSONArray("results") ?: return null
            for (i in 0 until results.length()) {
                val result = results.optJSONObject(i) ?: continue
                // Query suggestions carry no position; only places do.
                if (result.has("position")) return result
            }
            return null
        }

        @JvmStatic
        fun b(config: ConfigCiudad?, text: String, hereAvailable: Boolean, context: Context): Task<JSONObject> {
            val source = TaskCompletionSource<JSONObject>()
            Thread {
                try {
                    source.trySetResult(
                        if (hereAvailable) hereResult(config, text, context) else n.searchFeature(config, text, context)
                    )
                } catch (e: Exception) {
                    source.trySetException(e)
                }
            }.start()
            return source.task
        }
    }
}
