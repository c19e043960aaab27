/*
 * Loads route data for a city from the server: frequencies, a single route, the full route list
 * and raw trips. The Task-returning functions each start a new Thread that runs a private worker,
 * and that worker completes a TaskCompletionSource. getTrips instead suspends on Dispatchers.IO
 * and returns its value directly. Replies are read from their "result" member, where "403" yields
 * null. They are decoded with Gson, except for the route list, which uses kotlinx.serialization.
 * Exceptions caught during the request step become null results rather than failed tasks.
 */
package com.fenrevo.fenrevo.tasks

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Frequency
import com.fenrevo.fenrevo.objects.Route
import com.fenrevo.fenrevo.objects.Trip
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.lang.reflect.Type

val TAG: String = "Routes.kt"
private val routeType: Type = object : TypeToken<Route>() {}.type
/**
 * Built with getParameterized so that Gson knows the element type of the ArrayList<Trip> it
 * creates.
 */
private val tripListType: Type = TypeToken.getParameterized(ArrayList::class.java, Trip::class.java).type

/**
 * Resolves with one Frequency per frequency entry across the returned trips, or with null when the
 * reply is 403, cannot be decoded or has no result.
 */
fun getFrequencies(
    configCiudad: ConfigCiudad,
    routeId: String,
    shapeId: String,
    directionId: Int
): Task<ArrayList<Frequency>?> {
    val url = h.g() + "routes/getFrequencies"
    val taskCompletionSource = TaskCompletionSource<java.util.ArrayList<Frequency>?>()

    val taskThread = Thread {
        requestFrequencies(
            configCiudad,
            routeId,
            shapeId,
            directionId,
            url,
            taskCompletionSource
        )
    }
    taskThread.start()

    return taskCompletionSource.task
}

private fun requestFrequencies(
    configCiudad: ConfigCiudad,
    routeId: String,
    shapeId: String,
    directionId: Int,
    url: String,
    taskCompletionSource: TaskCompletionSource<ArrayList<Frequency>?>
) {
    var arrivalsResponse: ArrayList<Trip>?
    try {
        val json = JSONObject()
        try {
            json.put("city_id", configCiudad.cityId)
            json.put("route_id", routeId)
            json.put("shape_id", shapeId)
            json.put("direction_id", directionId)
            json.put("service_id", null)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e.localizedMessage ?: "")
        }

        println("json_input = $json")

        // Indexing a reply that has no result throws, and the outer catch turns that into a null
        // result.
        val apiResponse =
            h.r(url, json, "POST", a.a.toInt(), null)["result"].toString()

        if (apiResponse == "403") {
            taskCompletionSource.trySetResult(null)
            return
        }

        println("jsonArrayString = $apiResponse")
        // Convert to json array
        arrivalsResponse = Gson().fromJson(apiResponse, tripListType)
    } catch (e: Exception) {
        e.printStackTrace()
        arrivalsResponse = null
    }

    if (arrivalsResponse != null) {
        val freqs = ArrayList<Frequency>()

        for (trip in arrivalsResponse) {
            // Only the twelfth and thirteenth components of Trip are used: its frequency list and
            // tripsExact.
            val (_, _, _, _, _, _, _, _, _, _, _, frequency, tripsExact) = trip
            // Trips lacking either value are skipped. For example, one trip with three frequencies
            // and tripsExact set, plus one with null tripsExact, gives three Frequency items; if
            // every trip is skipped, the result is an empty list, not null.
            if (frequency != null && tripsExact != null) {
                for (frequency1 in frequency) {
                    // Each copy carries the parent trip's tripsExact together with that entry's
                    // own fields.
                    val f = Frequency(
                        frequency1.tripId,
                        frequency1.headwaySecs,
                        frequency1.startTime,
                        frequency1.endTime,
                        tripsExact,
                        frequency1.exactTimes
                    )

                    freqs.add(f)
                }
            }
        }

        taskCompletionSource.trySetResult(freqs)
    } else {
        taskCompletionSource.trySetResult(null)
    }
}

/**
 * Resolves with the decoded route or with null; exceptions are recorded to Crashlytics and never
 * fail the task.
 */
fun getRouteById(cityId: Int, routeId: String): Task<Route?> {
    val taskCompletionSource = TaskCompletionSource<Route?>()

    val taskThread = Thread { requestRouteById(cityId, routeId, taskCompletionSource) }
    taskThread.start()

    return taskCompletionSource.task
}

private fun requestRouteById(
    cityId: Int,
    routeId: String,
    taskCompletionSource: TaskCompletionSource<Route?>
) {
    var route: Route? = null

    try {
        val json = JSONObject()
        json.put("city_id", cityId)
        json.put("route_id", routeId.toString())

        val url = h.g() + "routes/getById"

        val responseJson = h.r(
            url, json, "POST", a.a.toInt(), null
        )

        val jsonString = responseJson["result"].toString()
        if (jsonString == "403") {
            taskCompletionSource.trySetResult(null)
            return
        }

        // A result that is not a JSON object throws here, which leaves route null.
        val giftJson = responseJson.getJSONObject("result")

        route = Gson().fromJson(giftJson.toString(), routeType)
    } catch (e: Exception) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    taskCompletionSource.trySetResult(route)
}

/**
 * Resolves with the city's routes, sorted and with favorites marked when routeIds is given, or
 * with null when the city is null or the request or decoding fails.
 */
fun getAllRoutes(ciudad: ConfigCiudad?, routeIds: Map<String, Boolean>?): Task<ArrayList<Route>?> {
    val taskCompletionSource = TaskCompletionSource<ArrayList<Route>?>()

    val url = h.g() + "routes/getAll"

    val taskThread =
        Thread { requestAllRoutes(ciudad, taskCompletionSource, url, routeIds) }
    taskThread.start()

    return taskCompletionSource.task
}

private fun requestAllRoutes(
    ciudad: ConfigCiudad?,
    taskCompletionSource: TaskCompletionSource<java.util.ArrayList<Route>?>,
    url: String,
    routeIds: Map<String, Boolean>?
) {
    var arrivalsResponse: ArrayList<Route>?
    try {
        if (ciudad == null) {
            taskCompletionSource.trySetResult(null)
            return
        }

        val jsonToSend = JSONObject()
        jsonToSend.put("city_id", ciudad.cityId)

        // Add favorites info to the routes
        val json = h.r(url, jsonToSend, "POST", a.a.toInt(), null)
        val apiResponse = json.toString()
        val format = Json {
            // Rest consideration, will ignore unknown keys to omit unavailable fields for the current model
            ignoreUnknownKeys = true
            isLenient = true
        }
        if (json.has("result")) {
            val s = "routes/getAll- json = " + json["result"]
            println(s)

            if (apiResponse == "403") {
                taskCompletionSource.trySetResult(null)
                return
            }

            val routes = json.getJSONArray("result")
            // Favorite flags are written into the JSON before decoding, and only key presence
            // counts. A map of {"R1": false} still marks R1 as a favorite, and a route with no
            // route_id throws, which makes the whole call yield null.
            if (routeIds != null) {
                // Update routes
                val routesLen = routes.length()
                for (i in 0 until routesLen) {
                    val route = routes.getJSONObject(i)
                    // add to favs
                    route.put("favorite", routeIds.containsKey(route.getString("route_id")))
                }
            }
        }

        // Decoding reads result again; when it is missing, the lookup throws and the catch sets
        // the result to null.
        arrivalsResponse = format.decodeFromString<ArrayList<Route>?>(
            json["result"].toString()
        )
    } catch (e: Exception) {
        e.printStackTrace()
        arrivalsResponse = null
    }

    if (arrivalsResponse != null) {
        // Sorted by Route's own natural ordering, so Route has to remain Comparable.
        arrivalsResponse.sort()

        // Set cityId
        for (route in arrivalsResponse) {
            // ciudad is non-null at this point, because a null city returned earlier, so cityId is
            // stored as its number in text form.
            route.cityId = ciudad?.cityId.toString()
            // Review for #ffffff
            if (route.routeColor != null && route.routeColor!!.equals(
                    "#ffffff",
                    ignoreCase = true
                )
            ) {
                // White is matched case-insensitively and replaced, so "#FFFFFF" becomes this
                // color while every other color is kept.
                route.routeColor = "#00a7bc" // Bright blue
            }
        }
    }

    taskCompletionSource.trySetResult(arrivalsResponse)
}

/**
 * Suspends on Dispatchers.IO and returns the trips object, or null when the reply is refused or a
 * step throws.
 */
suspend fun getTrips(configCiudad: ConfigCiudad, routeId: String): JSONObject? =
    withContext(Dispatchers.IO) {
        var tripsJson: JSONObject? = null
        try {
            val json = JSONObject()
            json.put("city_id", configCiudad.cityId)
            json.put("route_id", routeId)

            val tripsUrl = h.g() + "routes/getTrips"

            val responseJson = h.r(
                tripsUrl,
                json,
                "POST",
                a.a.toInt(),
                null
            )
            // optInt reads an object result as 0, so only a result that parses as a nonzero
            // integer, such as 403 or "403", stops here with null.
            if (
                (responseJson != null && responseJson["result"].toString() == "403") ||
                responseJson.optInt("result") != 0
            ) {
                return@withContext null
            }

            // A result that is neither an object nor a nonzero number throws here, is recorded,
            // and leaves tripsJson null.
            tripsJson = responseJson.getJSONObject("result")
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        tripsJson
    }
