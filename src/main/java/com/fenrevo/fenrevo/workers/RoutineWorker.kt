/*
 * Runs a background job that matches the itinerary steps passed in the work input against the
 * itineraries saved in the user's routines, finds the soonest upcoming arrival for those steps,
 * and posts a routine notification about it. doWork hands everything to runRoutine, while
 * getForegroundInfo supplies the notification used when the job runs in the foreground. runRoutine
 * decodes the steps from JSON and attaches a stored CommonResult to each one. It then looks up
 * arrival data for each step, keeping the earliest realtime arrival and the earliest scheduled
 * arrival apart. The winning arrival picks the result shown, and the input "type" together with a
 * remote config flag picks the notification text.
 */
package com.fenrevo.fenrevo.workers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.Routine
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.NotificationDismissReceiver
import com.fenrevo.fenrevo.receivers.RoutineAlarmReceiver
import com.fenrevo.fenrevo.services.RoutineService
import org.ocpsoft.prettytime.PrettyTime as TimeFormatter
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.O
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import pe.treep.app.R

/**
 * Declared open, so subclasses may extend it; context is kept to read strings and to build intents
 * and notifications.
 */
open class RoutineWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Returns failure when the input or saved routines give nothing to match, or when any step
     * stays unmatched; otherwise it returns success, even if no notification was posted.
     */
    override suspend fun doWork(): Result {
        return runRoutine()
    }

    /**
     * Supplies the notification WorkManager shows if this work runs in the foreground.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo()
    }

    private suspend fun runRoutine(): Result {

        // Both values are -1 when absent; type 5 selects the start-trip suggestion, and alarmType
        // is only forwarded to the result and dismiss intents.
        val type = inputData.getInt("type", -1)
        val alarmType = inputData.getInt("alarm_type", -1)
        // A null from C.I ends the work with failure before any parsing; the value is later passed
        // to O.x and to the notification helpers.
        val config = C.I(context) ?: return Result.failure()
        // ignoreUnknownKeys lets the input JSON carry fields that ItinerarySteps does not declare
        // without failing the decode.
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        val itinerariesStr = inputData.getString("itineraries")
        // A missing key gives null and an empty JSON array gives an empty list; both end in
        // failure, the empty list right below and null at the unresolved check.
        val itineraries = if (itinerariesStr != null) {
            json.decodeFromString<ArrayList<ItinerarySteps>>(itinerariesStr)
        } else {
            null
        }
        println("Transitly routines: itineraries = $itineraries")
        if (itineraries != null && itineraries.size == 0) return Result.failure()
        val commonResults: ArrayList<CommonResult> = ArrayList()
        val routines: List<Routine> =
            UalabeeUser.getInstance().routines
        // Collects the result of the first entry of every saved routine itinerary, cast to
        // CommonResult, as the candidates for matching.
        for (routine in routines) {
            for (i in 0 until routine.routineItineraries.size) {
                val itineraryResult: CommonResult = routine.routineItineraries[i][0].result as CommonResult
                commonResults.add(itineraryResult)
            }
        }
        // With no saved routines, or none holding itineraries, there is nothing to match against.
        if (commonResults.size == 0) return Result.failure()
        for (itineraryResult in commonResults) {
            if (itineraries != null) {
                for (i in 0 until itineraries.size) {
                    val steps = itineraries[i]
                    // A step matches when leg 1 (the second secondary leg) of a stored result has
                    // the same route, shape, start stop and end stop; every later arrival lookup
                    // also reads leg 1.
                    if (itineraryResult.secondaryLegs[1].routeId == steps.routeId &&
                        itineraryResult.secondaryLegs[1].shapeId == steps.shapeId &&
                        itineraryResult.secondaryLegs[1].from.stopId == steps.stopIdStart &&
                        itineraryResult.secondaryLegs[1].to.stopId == steps.stopIdEnd
                    ) {
                        // If several stored results match one step, the last one in routine order
                        // wins, since each match overwrites the one before.
                        steps.result = itineraryResult
                    }
                }
            }
        }
        // Missing itineraries count as unresolved
        if (itineraries == null || itineraries.filter { it.result == null }.size > 0) return Result.failure()

        // Running minimums kept apart, so a realtime arrival can win later even when a scheduled
        // one is sooner.
        var tmpRealtimeArrival: Bundle? = null
        var tmpScheduledArrival: Bundle? = null
        for (i in itineraries.indices) {
            // Steps lacking a start stop, a route, or a direction on leg 1 are only logged and
            // take no part in choosing an arrival.
            if (itineraries[i].stopIdStart != null && itineraries[i].routeId != null &&
                itineraries[i].result?.secondaryLegs?.get(1)?.details?.direction_id != null
            ) {
                // arrival comes from O.u for the start stop and is passed with this route and
                // direction to O.v; a null arrivalData means the step is logged and skipped.
                val arrival = O.u(1, itineraries[i].stopIdStart!!)
                val arrivalData = O.v(
                    arrival,
                    itineraries[i].routeId!!,
                    itineraries[i].result?.secondaryLegs?.get(1)?.details?.direction_id!!
                )

                if (arrivalData != null) {

                    // The step's result, the arrival bundle and config go through O.x and then O.y
                    // before leg 1's isRealtime, realtimeArrival and startTime are logged.
                    itineraries[i].result?.let {
                        O.x(it, arrivalData, config)
                        O.y(it)

                        println("Transitly routines: Es realtime?: ${it.secondaryLegs[1].isRealtime}")
                        println("Transitly routines: Horario realtime: ${it.secondaryLegs[1].realtimeArrival}")
                        println("Transitly routines: Horario programado: ${Date(it.secondaryLegs[1].startTime)}")

                    }

                    // The bundle's own isRealtime flag decides which running minimum it competes
                    // in.
                    if (arrivalData.getBoolean("isRealtime")) {
                        tmpRealtimeArrival = if (tmpRealtimeArrival == null) {
                            arrivalData
                        } else {
                            // Both arrivalTime strings are parsed with O.q() and compared in
                            // milliseconds; a new value of 1000 against a kept 2000 replaces the
                            // kept bundle, while equal values keep the one seen first.
                            if (O.q().parse(arrivalData.getString("arrivalTime")!!).time < O.q().parse(
                                    tmpRealtimeArrival.getString(
                                        "arrivalTime"
                                    )!!
                                ).time
                            ) {
                                arrivalData
                            } else {
                                tmpRealtimeArrival
                            }
                        }
                    } else {
                        // Same earliest-wins rule as for realtime arrivals, applied to scheduled
                        // ones.
                        tmpScheduledArrival = if (tmpScheduledArrival == null) {
                            arrivalData
                        } else {
                            if (O.q().parse(arrivalData.getString("arrivalTime")!!).time < O.q().parse(
                                    tmpScheduledArrival.getString(
                                        "arrivalTime"
                                    )!!
                                ).time
                            ) {
                                arrivalData
                            } else {
                                tmpScheduledArrival
                            }
                        }
                    }
                } else {
                    println("Transitly routines: arrival es null")
                }
            } else {
                println("Transitly routines: algun dato de los itineraries es null")
                println("Transitly routines: stopIdStart " + itineraries[i].stopIdStart)
                println("Transitly routines: routeId " + itineraries[i].routeId)
                println(
                    "Transitly routines: direction_id " + itineraries[i].result?.secondaryLegs?.get(
                        1
                    )?.details?.direction_id
                )
                println("Transitly routines: secondaryLegs " + itineraries[i].result?.secondaryLegs.toString())
            }
        }

        println("Transitly routines tmpRealtimeArrival: $tmpRealtimeArrival")
        println("Transitly routines tmpScheduledArrival: $tmpScheduledArrival")

        var commonResult: CommonResult? = null

        // Uses the realtime winner's routeId if there is one, else the scheduled winner's; the
        // first step with that route supplies commonResult. With no winner the target is null, so
        // only a step whose routeId is null could match.
        val foundItinerary = itineraries?.find {
            it.routeId == if (tmpRealtimeArrival != null) {
                tmpRealtimeArrival!!.getString("routeId")
            } else {
                tmpScheduledArrival?.getString("routeId")
            }
        }
        commonResult = foundItinerary?.result

        // Starts empty and is replaced by the intent built from the steps, config, chosen result
        // and alarmType; every notification branch below receives this same intent.
        var pendingIntent = Intent()

        if (itineraries != null) {

            pendingIntent = RoutineAlarmReceiver.buildResultIntent(
                itineraries, config, context, commonResult, alarmType
            )
        }

        //Acciones de notificación
        if (type == 5) {

            // Only this branch adds the start-trip extra to the tap intent and passes true to
            // showRoutineNotification.
            println("Transitly routines: usuario llega a la parada, se le incentiva a iniciar el modo en viaje")

            //Se muestra la notification que le incita a empezar el modo en viaje

            val intent = Intent(context, NotificationDismissReceiver::class.java)

            pendingIntent.putExtra("extra-suggest-start-trip-notification-click", true)

            RoutineAlarmReceiver.showRoutineNotification(
                context,
                context.getString(R.string.routine_notification_after_dismiss_title),
                context.getString(R.string.routine_notification_after_dismiss_desc),
                true,
                pendingIntent,
                intent,
                commonResult,
                config
            )

        } else {
            // For every other type, the dismiss intent carries the steps and alarmType, and each
            // branch below adds an arrival_time string to it.
            val intent = Intent(context, NotificationDismissReceiver::class.java).apply {
                putParcelableArrayListExtra("itineraries", itineraries)
                putExtra("alarm_type", alarmType)
            }


            //Se muestra la notificación activa (que le indica el tiempo de llegada del bus)
            if (FirebaseRemoteConfig.getInstance()
                    .getLong("show_routines_realtime")
                    .toInt() == 0
            ) {

                //Se mostrará la notificación indicando únicamente el tiempo de arribo

                if (tmpRealtimeArrival != null) {
                    // Reached when show_routines_realtime is 0 and a realtime arrival exists, so
                    // realtime is shown in preference to scheduled here.
                    println("Transitly routines: Mostrando tiempo de arribo")

                    // PrettyTime turns arrivalTimeMs into relative text in the device locale,
                    // which is then shortened: "dentro de 5 minutos" becomes "en 5 min", because
                    // "minutos" is replaced before "minuto" and "dentro de" last.
                    val arrivalTimeStr = TimeFormatter().format(Date(tmpRealtimeArrival.getLong("arrivalTimeMs")))
                        .replace("minutes".toRegex(), "min").replace("minutos".toRegex(), "min")
                        .replace("minuto".toRegex(), "min").replace("dentro de".toRegex(), "en")
                        .replace("en un instante".toRegex(), "Arribando")
                        .replace("hace instantes".toRegex(), "Arribando")

                    val arrivalTimeSpannable = SpannableString(arrivalTimeStr)

                    // When the bundle has no arrivalTime string, the stored value is now plus 10
                    // minutes (600000 ms), formatted with O.q().
                    intent.putExtra(
                        "arrival_time",
                        tmpRealtimeArrival.getString("arrivalTime")
                            ?: (O.q().format(Date(System.currentTimeMillis() + (10 * 60 * 1000))))
                    )

                    RoutineAlarmReceiver.showRoutineNotification(
                        context,
                        context.getString(R.string.routine_test_a_notification_title),
                        context.getString(
                            R.string.routine_test_a_notification_desc,
                            arrivalTimeSpannable,
                            commonResult?.secondaryLegs?.get(1)?.route,
                            commonResult?.secondaryLegs?.get(1)?.headsign
                        ),
                        false,
                        pendingIntent,
                        intent,
                        commonResult,
                        config
                    )

                } else if (tmpScheduledArrival != null) {
                    // Scheduled arrivals are shown as a clock time rather than a relative one; an
                    // arrivalTimeMs at a quarter past eight reads 08:15 under HH:mm, inside the
                    // scheduled-time string.
                    println("Transitly routines: Mostrando tiempo de arribo")

                    intent.putExtra(
                        "arrival_time",
                        tmpScheduledArrival.getString("arrivalTime")
                            ?: (O.q().format(Date(System.currentTimeMillis() + (10 * 60 * 1000))))
                    )

                    RoutineAlarmReceiver.showRoutineNotification(
                        context,
                        context.getString(R.string.routine_test_a_notification_title),
                        context.getString(
                            R.string.routine_test_a_notification_desc,
                            context.getString(
                                R.string.routine_test_a_scheduled_arrival_time,
                                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(tmpScheduledArrival.getLong("arrivalTimeMs")))
                            ),
                            commonResult?.secondaryLegs?.get(1)?.route,
                            commonResult?.secondaryLegs?.get(1)?.headsign
                        ),
                        false,
                        pendingIntent,
                        intent,
                        commonResult,
                        config
                    )
                } else {
                    // With neither winner nothing is shown, yet the work still ends in success.
                    println("Transitly routines: ERROR: falla de backend o sin conexion a internet")
                }
            } else {

                //Se mostrará la notificación de comparativa de tiempos de arribo (real vs programado)

                intent.putExtra(
                    "arrival_time",
                    (if (tmpRealtimeArrival != null) tmpRealtimeArrival.getString("arrivalTime")
                    else tmpScheduledArrival?.getString("arrivalTime"))
                        ?: (O.q().format(Date(System.currentTimeMillis() + (10 * 60 * 1000))))
                )

                // When show_routines_realtime is not 0, one fixed comparison text is shown
                // whatever was found; arrival_time falls back from the realtime winner to the
                // scheduled winner to now plus 10 minutes.
                RoutineAlarmReceiver.showRoutineNotification(
                    context,
                    context.getString(R.string.routine_test_b_notification_title),
                    context.getString(R.string.routine_test_b_notification_desc),
                    false,
                    pendingIntent,
                    intent,
                    commonResult,
                    config
                )
            }
        }

        return Result.success()
    }

    private suspend fun createForegroundInfo(): ForegroundInfo {
        val notification = RoutineService.buildNotification(context)

        // 1005 is the notification id given to ForegroundInfo together with the notification built
        // by RoutineService.
        return ForegroundInfo(1005, notification)
    }
}
