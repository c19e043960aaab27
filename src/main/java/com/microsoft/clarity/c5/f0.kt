package com.microsoft.clarity.c5

import android.os.Bundle
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import org.json.JSONObject

/**
 * The fare of a moto-taxi ride between two points of the city, from the app's API. Completes with
 * "cost" (cents), "pickup_zone_id" and "dropoff_zone_id" (-1 outside the service area), or with
 * "response_code" when the service refuses the pickup; null when the request fails.
 */
class f0 {

    companion object {
        @JvmStatic
        fun e(cityId: Int, origin: LatLng, destination: LatLng, distance: Double, duration: Long): Task<Bundle?> {
            val source = TaskCompletionSource<Bundle?>()
            Thread {
                try {
                    val body = JSONObject()
                        .put("city_id", cityId)
                        .put("lat_from", origin.latitude).put("lng_from", origin.longitude)
                        .put("lat_to", destination.latitude).put("lng_to", destination.longitude)
                        .put("distance", distance).put("duration", duration)
                    val result = h.r(h.g() + "motoTaxi/getFare", body, "POST", a.a, null).optJSONObject("result")
                    val fare = result?.let {
                        val bundle = Bundle()
                        if (it.has("response_code")) {
                            bundle.putInt("response_code", it.getInt("response_code"))
                        } else {
                            bundle.putDouble("cost", it.getDouble("cost"))
                            bundle.putInt("pickup_zone_id", it.optInt("pickup_zone_id", -1))
                            bundle.putInt("dropoff_zone_id", it.optInt("dropoff_zone_id", -1))
                        }
                        bundle
                    }
                    source.trySetResult(fare)
                } catch (e: Exception) {
                    Log.e("f0", e.toString())
                    source.trySetResult(null)
                }
            }.start()
            return source.task
        }
    }
}
