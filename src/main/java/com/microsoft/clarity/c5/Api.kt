package com.microsoft.clarity.c5

import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.microsoft.clarity.L4.h
import org.json.JSONObject
import java.util.concurrent.Executors
import kotlin.math.cos
import kotlin.math.pow

/** Worker threads of the home map's API tasks (the requests block). */
internal val apiExecutor = Executors.newCachedThreadPool()

/** Runs [work] on a worker thread; the task fails with whatever it throws. */
internal fun <T> apiTask(work: () -> T): Task<T> = Tasks.call(apiExecutor) { work() }

/** POSTs [body] to the API's [endpoint], signed with the user's token; a refused request throws. */
internal fun postApi(endpoint: String, body: JSONObject): JSONObject =
    Tasks.await(h.t(h.g() + endpoint, body.toString()))

/** The city of a request; a task without one fails. */
internal fun requireCity(config: ConfigCiudad?): ConfigCiudad = config ?: throw IllegalStateException("No city config")

/** Radius in metres of about what the map shows around [target] at [zoom] (600 px of screen). */
internal fun visibleRadius(target: LatLng, zoom: Float): Double {
    val metresPerPixel = 156543.03 * cos(Math.toRadians(target.latitude)) / 2.0.pow(zoom.toDouble())
    return (metresPerPixel * 600).coerceIn(200.0, 5000.0)
}
