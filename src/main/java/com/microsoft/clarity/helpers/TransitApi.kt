package com.microsoft.clarity.helpers

import android.util.Log
import com.fenrevo.fenrevo.objects.GpsArrival
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The live (GPS) side of the app's REST API.
 */
object TransitApi {
    private const val TAG = "TransitApi"

    /**
     * The vehicles of a route heading in one direction, soonest arrival first; empty when the
     * server knows none or the request fails.
     */
    suspend fun getGpsArrivals(cityId: Int, routeId: String, directionId: Int): ArrayList<GpsArrival> =
        withContext(Dispatchers.IO) {
            val arrivals = ArrayList<GpsArrival>()
            try {
                val body = JSONObject().put("city_id", cityId).put("route_id", routeId).put("direction_id", directionId)
                val result = h.r(h.g() + "routes/getGpsArrivals", body, "POST", a.a, null).optJSONArray("result")
                for (i in 0 until (result?.length() ?: 0)) {
                    arrivals.add(GpsArrival(result!!.getJSONObject(i)))
                }
                arrivals.sort()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
            arrivals
        }
}
