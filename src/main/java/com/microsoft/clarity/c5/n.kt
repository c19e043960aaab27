package com.microsoft.clarity.c5

import android.content.Context
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import pe.treep.app.R

/**
 * Finds the place a text names in the city, with the Photon geocoder (the app's own, or the
 * public one for the cities of country 4), and completes with its position (null when nothing
 * is found).
 */
class n {

    companion object {
        internal val client = OkHttpClient()

        /** The Photon geocoder for the city: "api" searches by text, "reverse" by position. */
        internal fun photonUrl(config: ConfigCiudad?, context: Context, endpoint: String): HttpUrl.Builder {
            return if (config?.country?.id == 4) {
                "https://photon.komoot.io/$endpoint".toHttpUrl().newBuilder()
            } else {
                "https://places.${context.getString(R.string.ualabee_host)}/$endpoint".toHttpUrl().newBuilder()
                    .addQueryParameter("lang", "es")
            }
        }

        internal fun getJson(url: HttpUrl): JSONObject {
            val request = Request.Builder().url(url)
                .addHeader("Authorization", "Bearer ${UalabeeUser.getInstance().firebaseIdToken}")
                .build()
            client.newCall(request).execute().use { response ->
                return JSONObject(response.body?.string() ?: "{}")
            }
        }

        /** The first Photon feature for [text] near the city's center, or null. */
        internal fun searchFeature(config: ConfigCiudad?, text: String, context: Context): JSONObject? {
            val url = photonUrl(config, context, "api")
                .addQueryParameter("q", if (config?.cityName != null) "$text, ${config.cityName}" else text)
                .addQueryParameter("limit", "1")
            if (config != null) {
                url.addQueryParameter("lat", config.mapConf.mapCenterLat.toString())
                url.addQueryParameter("lon", config.mapConf.mapCenterLng.toString())
                url.addQueryParameter("location_bias_scale", "2")
            }
            return getJson(url.build()).optJSONArray("features")?.optJSONObject(0)
        }

        @JvmStatic
        fun b(config: ConfigCiudad?, text: String, context: Context): Task<LatLng?> {
            val source = TaskCompletionSource<LatLng?>()
            Thread {
                try {
                    val coordinates = searchFeature(config, text, context)
                        ?.optJSONObject("geometry")?.optJSONArray("coordinates")
                    // GeoJSON gives [longitude, latitude].
                    source.trySetResult(coordinates?.let { LatLng(it.getDouble(1), it.getDouble(0)) })
                } catch (e: Exception) {
                    source.trySetException(e)
                }
            }.start()
            return source.task
        }
    }
}
