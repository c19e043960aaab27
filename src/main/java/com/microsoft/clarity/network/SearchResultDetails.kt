package com.microsoft.clarity.network

import android.util.Log
import com.fenrevo.fenrevo.objects.MotoTaxi
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The moto-taxi ride of a trip result, as the app's REST API reports it.
 */
object SearchResultDetails {
    private const val TAG = "SearchResultDetails"

    /**
     * Where the ride's driver is now and how long until the pickup; null when the server has no
     * answer for the ride or the request fails.
     */
    suspend fun fetchMotoTaxiTripStatus(cityId: Int, rideId: String): MotoTaxi? = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("city_id", cityId).put("ride_id", rideId)
            val status = h.r(h.g() + "motoTaxi/getTripStatus", body, "POST", a.a, null).optJSONObject("result")
            status?.let {
                MotoTaxi(
                    it.getDouble("lat"),
                    it.getDouble("lng"),
                    it.optLong("distance_to_start_point_ms"),
                    it.optDouble("bearing", 0.0).toFloat(),
                    it.optDouble("speed", 0.0).toFloat(),
                    it.optDouble("altitude", 0.0).toFloat()
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            null
        }
    }

    /** Cancels the ride; true when the server accepted it. */
    suspend fun cancelMotoTaxiTrip(cityId: Int, rideId: String, userId: String? = null, localizator: String? = null): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().put("city_id", cityId).put("ride_id", rideId)
                    .put("user_id", userId).put("localizator", localizator)
                h.r(h.g() + "motoTaxi/cancelTrip", body, "POST", a.a, null).optBoolean("result")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                false
            }
        }

    /**
     * Whether the app plays the ride's start and end itself once the driver arrives (for trying
     * the ride out where the driver's app doesn't report them); off unless remote config turns it on.
     */
    fun isTripSimulationEnabled(): Boolean =
        FirebaseRemoteConfig.getInstance().getBoolean("moto_taxi_trip_simulation_enabled")
}
