/*
 * Fetches city data from the server on background threads and returns results through Play
 * Services Tasks. Each public function creates a TaskCompletionSource, starts a new Thread that
 * runs its private request function, and returns the task at once. The worker then completes the
 * task with a result, null or an exception. Requests are JSON bodies sent through h, and a
 * "result" of "403" is turned into a null result. getCityConfig also writes the decoded config to
 * shared preferences and to the CityData singleton, and getCityByLatLng logs an event when no city
 * comes back.
 */
package com.fenrevo.fenrevo.tasks

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.microsoft.clarity.L4.a
import com.microsoft.clarity.L4.h
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.lang.reflect.Type

@JvmField val cityConfigType: Type = object : TypeToken<ConfigCiudad>() {}.type
/**
 * Built once, when this file's top-level state is first initialized, unlike the other endpoint
 * paths, which are appended to h.g() on every call.
 */
private var byLatLngUrl = h.g() + "cities/getByLatLng"

/**
 * Returns immediately; the task resolves on the worker thread with the occupancy as a Float, with
 * null when the reply has no result, or fails with the thrown exception.
 */
fun getAvgVehicleOccupancy(configCiudad: ConfigCiudad): Task<Float?> {
    val taskCompletionSource = TaskCompletionSource<Float?>()

    val taskThread = Thread { requestAvgVehicleOccupancy(configCiudad, taskCompletionSource) }
    taskThread.start()

    return taskCompletionSource.task
}

private fun requestAvgVehicleOccupancy(configCiudad: ConfigCiudad, taskCompletionSource: TaskCompletionSource<Float?>) {
    try {
        val json = JSONObject()
        json.put("city_id", configCiudad.cityId)

        val getAvgVehicleOccupancyUrl = h.g() + "cities/getAvgVehicleOccupancy"

        val response = h.q(getAvgVehicleOccupancyUrl, json)
        if (response.has("result")) {
            // A numeric result such as 1.35 arrives as a Double and is narrowed to 1.35f.
            taskCompletionSource.trySetResult(response.getDouble("result").toFloat())
        } else {
            taskCompletionSource.trySetResult(null)
        }
    } catch (e: Exception) {
        // Failures are both recorded and propagated, so callers must handle a failed task here,
        // unlike getCityByLatLng, which resolves errors as null.
        FirebaseCrashlytics.getInstance().recordException(e)
        e.printStackTrace()

        taskCompletionSource.trySetException(e)
    }
}

/**
 * Resolves to the city for latLng, or to null for a null position, a 403 reply, a missing result
 * or any caught exception; this task is never failed.
 */
fun getCityByLatLng(
        latLng: LatLng?,
        context: Context,
        activityName: String,
        address: JSONObject?
): Task<ConfigCiudad?> {
    val taskCompletionSource = TaskCompletionSource<ConfigCiudad?>()

    val taskThread = Thread {
        requestCityByLatLng(
                latLng,
                taskCompletionSource,
                context,
                activityName,
                address
        )
    }
    taskThread.start()

    return taskCompletionSource.task
}

private fun requestCityByLatLng(
        latLng: LatLng?,
        taskCompletionSource: TaskCompletionSource<ConfigCiudad?>,
        context: Context,
        activityName: String,
        address: JSONObject?
) {
    try {
        // With no position there is nothing to send, so the task resolves to null without a
        // network call.
        if (latLng == null) {
            taskCompletionSource.trySetResult(null)
            return
        }

        val json = JSONObject()
        json.put("lat", latLng.latitude)
        json.put("lng", latLng.longitude)

        val response = h.r(byLatLngUrl, json, "POST", a.a.toInt(), null)
        if (response.has("result")) {
            val jsonString = response["result"].toString()
            // The result is compared as text, so both a numeric 403 and the string "403" mean no
            // city.
            if (jsonString == "403") {
                taskCompletionSource.trySetResult(null)
                return
            }

            // Gson returns null for an empty or null JSON value, and that is the case treated as a
            // location with no supported city.
            val city = Gson().fromJson<ConfigCiudad>(jsonString, cityConfigType)
            if (city == null) {
                val b = C.Companion.G(null)

                val sp = PreferenceManager.getDefaultSharedPreferences(context)
                // Falls back to -1 when no current city has been saved.
                val lastCityId = sp.getInt("pref-current-city", -1)
                b.putInt("last_city_id", lastCityId)

                b.putString("from", activityName)

                // Location fields are added only for a non-empty address; optString writes an
                // empty string for any missing key.
                if (address != null && address.length() > 0) {
                    b.putString("country", address.optString("country"))
                    b.putString("region_name", address.optString("region_name"))
                    b.putString("city", address.optString("city"))
                }
                // Report that no supported city was found for this location
                l0.O0(context, "city_not_available", b)
            }

            // The task resolves even after the event is logged, so a null city reaches the caller
            // as null.
            taskCompletionSource.trySetResult(city)
        } else {
            taskCompletionSource.trySetResult(null)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)

        // Errors resolve with null rather than failing the task, so callers cannot tell a failure
        // from an unknown location.
        taskCompletionSource.trySetResult(null)
    }
}

/**
 * The ObjectRef is a fresh holder for each call, shared only with that call's worker thread.
 */
fun getCityConfig(context: Context, cityId: Int): Task<ConfigCiudad?> {
    val getConfigUrl = h.g() + "cities/getConfig"

    val taskCompletionSource = TaskCompletionSource<ConfigCiudad?>()
    val configCiudad = Ref.ObjectRef<ConfigCiudad>()

    val taskThread =
            Thread { requestCityConfig(cityId, getConfigUrl, taskCompletionSource, configCiudad, context) }
    taskThread.start()

    return taskCompletionSource.task
}

private fun requestCityConfig(cityId: Int, getConfigUrl: String, taskCompletionSource: TaskCompletionSource<ConfigCiudad?>, configCiudad: Ref.ObjectRef<ConfigCiudad>, context: Context) {
    try {
        val json = JSONObject()
        json.put("city_id", cityId)

        val response = h.r(getConfigUrl, json, "POST", a.a.toInt(), null)
        var jsonString = ""
        // Only the first try-set call on a TaskCompletionSource takes effect, so an earlier null
        // or exception decides the task and the final trySetResult below is ignored.
        if (response.has("result")) {
            jsonString = response["result"].toString()
        } else {
            taskCompletionSource.trySetResult(null)
        }

        if (jsonString == "403") {
            taskCompletionSource.trySetResult(null)
        } else {
            configCiudad.element = Gson().fromJson(jsonString, cityConfigType)
        }
    } catch (e: Exception) {
        e.printStackTrace()

        taskCompletionSource.trySetException(e)
    }

    // Update data cache
    if (configCiudad.element != null) {
        // Caching runs only after a successful decode: the JSON copy under last-city-config-v1
        // persists in preferences, the transport filter key is removed because putString with null
        // clears it, and CityData holds the in-memory copy.
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString("last-city-config-v1",
                Gson().toJson(configCiudad.element)).apply()
        editor.putString("transport-types-filter-preference", null).apply() // Reset

        // Update app cache
        CityData.getInstance().config = configCiudad.element!!
    }

    // After a successful decode, this is the call that completes the task.
    taskCompletionSource.trySetResult(configCiudad.element)

    println("configCiudad: ${configCiudad.element}")
}
