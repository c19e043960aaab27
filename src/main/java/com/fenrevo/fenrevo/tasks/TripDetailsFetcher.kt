/*
 * Fetches trip details for a set of shapes in one city and returns them as a Deferred that runs on
 * Dispatchers.IO. The request body is built on the calling thread before the coroutine starts. The
 * coroutine then posts it, strips every stop's stop_times from the reply through removeStopTimes,
 * and decodes the rest into TripDetail objects with Gson. The mutable cityId is read when the body
 * is built and again when a failure is recorded.
 */
package com.fenrevo.fenrevo.tasks

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.TripDetail
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Type

class TripDetailsFetcher(var cityId: Int, var shapes: ArrayList<*>) {
    private val TAG = javaClass.name // The tag to use in logs
    private val tripsDetailsUrl = h.g() + "tripPlanner/getTripsDetails"

    /**
     * Returns null only when building the request body throws; otherwise the Deferred yields the
     * list, or null for a missing result, a 403 reply or any exception inside the coroutine.
     */
    fun fetchTripsDetails(): Deferred<ArrayList<TripDetail>?>? {
        try {
            val p = JSONObject()
            p.put("city_id", cityId)
            p.put("shapes", JSONArray(shapes))

            // Each call creates its own scope tied to no lifecycle, so the returned Deferred is
            // the caller's only handle for awaiting or cancelling the work.
            return CoroutineScope(Dispatchers.IO).async {
                var tripDetails: ArrayList<TripDetail>? = null
                try {
                    val tType: Type =
                        TypeToken.getParameterized(ArrayList::class.java, TripDetail::class.java).type

                    // Server request
                    val json = h.r(tripsDetailsUrl, p, "POST", a.a.toInt(), null)
                    if (json != null && json.has("result")) {
                        val result = json["result"].toString()

                        if (result != "403") {
                            // The org.json reply is re-parsed into Gson's tree so that stop_times
                            // can be removed before decoding.
                            val resultArray = JsonParser.parseString(json.toString()).asJsonObject
                                .getAsJsonArray("result")
                            removeStopTimes(resultArray)

                            tripDetails = Gson().fromJson(resultArray.toString(), tType)
                        }
                    }
                } catch (e: Exception) {
                    // city_id and the shapes text are attached as custom keys so that the recorded
                    // exception shows which request failed.
                    FirebaseCrashlytics.getInstance().setCustomKey("city_id", cityId)
                    FirebaseCrashlytics.getInstance().setCustomKey("routes", shapes.toString())
                    FirebaseCrashlytics.getInstance().recordException(e)

                    e.printStackTrace()
                }

                tripDetails
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            return null
        }
    }

    companion object {
        /**
         * Removes stop_times from every stop of every item, in place. An item with no stops array
         * throws inside the loop; the catch ends the pass there, leaving earlier items stripped
         * and later ones unchanged.
         */
        fun removeStopTimes(jsonArray: JsonArray) {
            try {
                for (resultItem in jsonArray) {
                    val stopsArray = resultItem.asJsonObject.getAsJsonArray("stops")
                    for (stop in stopsArray) {
                        stop.asJsonObject.remove("stop_times")
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
