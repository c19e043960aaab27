/*
 * Runs a background check of a user's saved routines and turns the best upcoming arrival into a
 * notification or an automatic trip start. onStartCommand enters the foreground first, reads the
 * city config and the itineraries from the intent, counts the run in runningRoutines and hands it
 * to runRoutine in a coroutine. runRoutine queries each itinerary's start stop, keeps the earliest
 * realtime and the earliest scheduled arrival, and picks the matching CommonResult. It then either
 * starts a trip through showRoutineResult or posts one of several notifications through
 * RoutineAlarmReceiver. Every path through runRoutine ends in stopIfIdle, so the service stops
 * once its last running routine finishes.
 */
package com.fenrevo.fenrevo.services

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.SpannableString
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.Stop
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.NotificationDismissReceiver
import com.fenrevo.fenrevo.receivers.RoutineAlarmReceiver
import org.ocpsoft.prettytime.PrettyTime
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.O
import com.microsoft.clarity.d5.l0
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import pe.treep.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class RoutineService : Service() {

    @SuppressLint("MissingPermission")
    @TargetApi(29)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // startForeground runs before any other work, because a service started with
        // startForegroundService must call it promptly; this way it is reached even when the setup
        // below throws.
        startForegroundNotification()

        try {
            // A null config throws here, and the catch below stops the service before the routine
            // counter is raised.
            val configCiudad = C.I(this)!!
            CityData.instance.initialize(configCiudad)
            // Missing extras default to -1 and to an empty list; with no itineraries runRoutine
            // finds no arrival, posts nothing and just stops.
            val type = intent?.getIntExtra("type", -1) ?: -1
            val alarmType = intent?.getIntExtra("alarm_type", -1) ?: -1
            val itineraries = intent?.getParcelableArrayListExtra<ItinerarySteps>("itineraries") ?: ArrayList<ItinerarySteps>()

            // The routine runs in a coroutine, so onStartCommand returns at once. Every exit path
            // inside it ends in stopIfIdle, which stops the service once no routine is running.
            runningRoutines.incrementAndGet()
            // GlobalScope.launch runs on a background dispatcher, which the Tasks.await calls
            // inside runRoutine need, because Tasks.await throws on the main thread.
            GlobalScope.launch {
                runRoutine(itineraries, configCiudad, alarmType, type)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(logTag, "$e")
            FirebaseCrashlytics.getInstance().recordException(e)
            stopSelf()
        }


        // If the process is killed before the service stops itself, the system restarts it and
        // delivers this same intent again, so the routine is retried.
        return START_REDELIVER_INTENT
    }

    /**
     * Returns nothing; its effects are the trip start or the notification and the final
     * stopIfIdle. type and alarmType are the raw intent extras and may be -1.
     */
    private suspend fun runRoutine(itineraries: ArrayList<ItinerarySteps>, configCiudad: ConfigCiudad, alarmType: Int, type: Int) {

        // These hold the earliest arrival seen so far in each group across all itineraries; null
        // means that group had no arrival yet.
        var tmpRealtimeArrival: Bundle? = null
        var tmpScheduledArrival: Bundle? = null
        var stopIdStart: String?
        var routeId: String?
        var direction_id: Int?

        try {
            itineraries.forEach {
                stopIdStart = it.stopIdStart
                routeId = it.routeId
                // secondaryLegs must have at least two entries: get(1) on a shorter list throws
                // into the outer catch, which abandons every remaining itinerary.
                direction_id = it.result?.secondaryLegs?.get(1)?.details?.direction_id

                // An itinerary missing any of the three ids is skipped with a log line, and the
                // loop moves on to the next one.
                if(stopIdStart != null && routeId != null && direction_id != null) {
                    val json = O.u(configCiudad.cityId, stopIdStart!!)
                    val arrival = O.v(json, routeId!!, direction_id!!)
                    if(arrival != null) {

                        val commonResult = it.result

                        if (commonResult != null) {
                            // The fetched arrival is applied to this itinerary's own CommonResult;
                            // the printlns below then read back leg 1's realtime flag and times.
                            O.x(commonResult, arrival, configCiudad)
                            O.y(commonResult)
                            println("Ualabee routines: Es realtime?: ${commonResult.secondaryLegs[1].isRealtime}")
                            println("Ualabee routines: Horario realtime: ${commonResult.secondaryLegs[1].realtimeArrival}")
                            println("Ualabee routines: Horario programado: ${Date(commonResult.secondaryLegs[1].startTime)}")
                        }

                        // Arrivals fall into two groups by their isRealtime flag, and each group
                        // keeps only its earliest arrivalTime.
                        if (arrival.getBoolean("isRealtime")) {
                            tmpRealtimeArrival = if (tmpRealtimeArrival == null) {
                                arrival
                            } else {
                                // Both arrivalTime strings are parsed and compared in
                                // milliseconds. For example, a stored 08:10 and a new 08:05 keep
                                // the 08:05 bundle, and an equal time keeps the stored one. A
                                // missing arrivalTime makes the cast to Date throw, which ends the
                                // whole routine in the outer catch.
                                if ((arrival.getString("arrivalTime")?.let { O.q().parse(it) } as Date).time < (
                                        tmpRealtimeArrival!!.getString("arrivalTime")?.let { O.q().parse(it) } as Date
                                    ).time
                                )
                                    arrival
                                else
                                    tmpRealtimeArrival
                            }
                        } else {
                            tmpScheduledArrival = if (tmpScheduledArrival == null) {
                                arrival
                            } else {
                                if ((arrival.getString("arrivalTime")?.let { O.q().parse(it) } as Date).time < (
                                        tmpScheduledArrival!!.getString("arrivalTime")?.let { O.q().parse(it) } as Date
                                    ).time
                                )
                                    arrival
                                else
                                    tmpScheduledArrival
                            }
                        }

                    } else {
                        println("Ualabee routines: arrival es null")
                    }
                } else {
                    println("Ualabee routines: algun dato de los itineraries es null")
                    println("Ualabee routines: stopIdStart $stopIdStart")
                    println("Ualabee routines: routeId $routeId")
                    println("Ualabee routines: direction_id $direction_id")
                }
            }

            println("Ualabee routines tmpRealtimeArrival: $tmpRealtimeArrival")
            println("Ualabee routines tmpScheduledArrival: $tmpScheduledArrival")

            // If neither group found an arrival, nothing is shown and the method goes straight to
            // stopIfIdle.
            if (tmpRealtimeArrival != null || tmpScheduledArrival != null) {
                // The result comes from the first itinerary whose routeId equals the chosen
                // arrival's routeId, and a realtime arrival wins over a scheduled one. When no
                // itinerary matches, result stays null; showRoutineResult then does nothing and
                // the notifications get a null route and headsign.
                val result: CommonResult? = itineraries.firstOrNull {
                    it.routeId == if (tmpRealtimeArrival != null) tmpRealtimeArrival!!.getString("routeId") else tmpScheduledArrival!!.getString("routeId")
                }?.result

                try {
                    // Blocks until the routines are loaded. A failure is only logged, so the code
                    // below works with whatever routines are already in memory.
                    Tasks.await(UalabeeUser.loadRoutines(this))
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(logTag, "$e")
                    FirebaseCrashlytics.getInstance().recordException(e)
                }

                l0.U()

                // The automatic trip start needs four things: the remote flag, startTripMode on
                // the first routine, fine and coarse location, and background location on API 29
                // and above. The routines[0] read throws into the outer catch when the list is
                // empty.
                if (FirebaseRemoteConfig.getInstance().getBoolean("background_tracking_enabled") && UalabeeUser.getInstance().routines[0].startTripMode && ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                    (Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED)
                ) {
                    // The listener starts the trip only when this task succeeds. Awaiting it here
                    // lets the code check isSuccessful afterwards.
                    val task = l0.c0(this)
                    task.addOnSuccessListener {
                        showRoutineResult(
                            result,
                            this
                        )
                    }

                    try {
                        Tasks.await(task)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e(logTag, "$e")
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }

                    // On success the trip was started and no notification is posted. On failure or
                    // an exception the code falls through to the normal notification path.
                    if (task.isSuccessful) {
                        stopIfIdle()
                        return
                    }
                }

                val resultIntent =
                    RoutineAlarmReceiver.buildResultIntent(
                        itineraries,
                        configCiudad,
                        this,
                        result,
                        alarmType
                    )
                // Type 5 posts the notification that asks the user to start trip mode. It marks
                // the click intent with an extra, and its dismiss intent carries no itineraries or
                // alarm type.
                if (type == 5) {
                    println("Ualabee routines: usuario llega a la parada, se le incentiva a iniciar el modo en viaje")
                    val dismissedIntent = Intent(this, NotificationDismissReceiver::class.java)
                    resultIntent.putExtra(
                        "extra-suggest-start-trip-notification-click",
                        true
                    )
                    RoutineAlarmReceiver.showRoutineNotification(
                        this,
                        getString(R.string.routine_notification_after_dismiss_title),
                        getString(R.string.routine_notification_after_dismiss_desc),
                        true,
                        resultIntent,
                        dismissedIntent,
                        result,
                        configCiudad
                    )
                } else {
                    // Apart from type 5, the dismiss intent carries the itineraries and the alarm
                    // type, so NotificationDismissReceiver gets the routine's data back when the
                    // notification is dismissed.
                    val dismissedIntent = Intent(this, NotificationDismissReceiver::class.java)
                    dismissedIntent.putParcelableArrayListExtra(
                        "itineraries",
                        itineraries
                    )
                    dismissedIntent.putExtra("alarm_type", alarmType)
                    // The remote value picks the notification variant. Zero shows the arrival time
                    // in the text, and any other value shows the generic test_b texts.
                    val showRealtime = FirebaseRemoteConfig.getInstance().getLong(
                        "show_routines_realtime"
                    ).toInt()
                    if(showRealtime == 0) {
                        if (tmpRealtimeArrival != null) {

                            println("Ualabee routines: Mostrando tiempo de arribo")
                            val prettyTime = PrettyTime()
                            // PrettyTime turns the realtime arrival into relative words in the
                            // default locale. The replacements then shorten it, so "dentro de 5
                            // minutos" becomes "en 5 min".
                            var timeMinutes = prettyTime.format(
                                Date(
                                    tmpRealtimeArrival!!.getLong("arrivalTimeMs")
                                )
                            )
                            timeMinutes = timeMinutes.replace("minutes".toRegex(), "min")
                            // "minutos" has to be replaced before "minuto". In the other order
                            // "minutos" would become "mins".
                            timeMinutes = timeMinutes.replace("minutos".toRegex(), "min")
                            timeMinutes = timeMinutes.replace("minuto".toRegex(), "min")

                            timeMinutes =
                                timeMinutes.replace("dentro de".toRegex(), "en")

                            // Arrivals that PrettyTime calls imminent, whether just ahead or just
                            // past, become the word "Arribando" instead of a relative time.
                            timeMinutes =
                                timeMinutes.replace("en un instante".toRegex(), "Arribando")
                            timeMinutes =
                                timeMinutes.replace(
                                    "hace instantes".toRegex(),
                                    "Arribando"
                                )

                            val formatted = SpannableString(timeMinutes)
                            // If arrivalTime is missing, the dismiss intent gets a time ten
                            // minutes from now: 10 * 60000 = 600,000 ms.
                            dismissedIntent.putExtra(
                                "arrival_time",
                                tmpRealtimeArrival!!.getString("arrivalTime")
                                    ?: O.q().format(
                                        Date(
                                            System.currentTimeMillis() + (10 * 60000)
                                        )
                                    )
                            )
                            RoutineAlarmReceiver.showRoutineNotification(
                                this,
                                getString(R.string.routine_test_a_notification_title),
                                getString(
                                    R.string.routine_test_a_notification_desc,
                                    formatted,
                                    result?.secondaryLegs?.get(1)?.route,
                                    result?.secondaryLegs?.get(1)?.headsign
                                ),
                                false,
                                resultIntent,
                                dismissedIntent,
                                result,
                                configCiudad
                            )
                        } else if (tmpScheduledArrival != null) {
                            // This is the same ten-minute fallback as the realtime branch, used
                            // when the scheduled bundle lacks arrivalTime.
                            dismissedIntent.putExtra(
                                "arrival_time",
                                tmpScheduledArrival!!.getString("arrivalTime")
                                    ?: O.q().format(
                                        Date(
                                            System.currentTimeMillis() + (10 * 60000)
                                        )
                                    )
                            )
                            println("Ualabee routines: Mostrando tiempo de arribo")
                            // The scheduled variant shows a clock time rather than a relative one:
                            // arrivalTimeMs is formatted as HH:mm in the default locale, such as
                            // "08:05".
                            RoutineAlarmReceiver.showRoutineNotification(
                                this,
                                getString(R.string.routine_test_a_notification_title),
                                getString(
                                    R.string.routine_test_a_notification_desc,
                                    getString(
                                        R.string.routine_test_a_scheduled_arrival_time,
                                        SimpleDateFormat("HH:mm", Locale.getDefault()).format(
                                            Date(tmpScheduledArrival!!.getLong("arrivalTimeMs"))
                                        )
                                    ),
                                    result?.secondaryLegs?.get(1)?.route,
                                    result?.secondaryLegs?.get(1)?.headsign
                                ),
                                false,
                                resultIntent,
                                dismissedIntent,
                                result,
                                configCiudad
                            )
                        } else {
                            println("Ualabee routines: ERROR: falla de backend o sin conexion a internet")
                        }
                    } else {
                        // The realtime arrival time is used when one was found, otherwise the
                        // scheduled one, and otherwise the ten-minute fallback.
                        dismissedIntent.putExtra(
                            "arrival_time",
                            (if (tmpRealtimeArrival != null) tmpRealtimeArrival!!.getString("arrivalTime")
                            else tmpScheduledArrival?.getString("arrivalTime"))
                                ?: O.q().format(
                                    Date(
                                        System.currentTimeMillis() + (10 * 60000)
                                    )
                                )
                        )
                        RoutineAlarmReceiver.showRoutineNotification(
                            this,
                            getString(R.string.routine_test_b_notification_title),
                            getString(R.string.routine_test_b_notification_desc),
                            false,
                            resultIntent,
                            dismissedIntent,
                            result,
                            configCiudad
                        )
                    }
                }
            }

            // Every normal exit, including the early return after a trip start, goes through
            // stopIfIdle so that the counter raised in onStartCommand is lowered once.
            stopIfIdle()

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(logTag, "$e")
            FirebaseCrashlytics.getInstance().recordException(e)
            // Lowering the counter here too keeps a failed routine from leaving the service
            // running forever.
            stopIfIdle()
        }

    }

    /**
     * The service supports only the started form. Binding to it throws.
     */
    override fun onBind(intent: Intent?): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * When the system signals that the foreground time limit is over, the service stops at once,
     * even if routines are still running.
     */
    override fun onTimeout(startId: Int) {
        super.onTimeout(startId)
        stopSelf()
    }

    private fun startForegroundNotification() {
        // Because the notification id is fixed, repeated starts update one foreground notification
        // rather than adding more.
        startForeground(1005, buildNotification(this))
    }

private val logTag: String = RoutineService::class.java.getName()

    /**
     * Counts the routines started by onStartCommand that have not yet reached stopIfIdle. It is
     * atomic because coroutines on different threads decrement it.
     */
    private val runningRoutines = AtomicInteger(0)

    /**
     * The service stops only when the last running routine finishes. A start that arrives while
     * another routine is running keeps the service alive.
     */
    private fun stopIfIdle() {
        if (runningRoutines.decrementAndGet() <= 0) stopSelf()
    }

    companion object {
        /**
         * Does nothing for a null result. Otherwise it builds the stop list and the distance for
         * the result and hands them to SearchResultDetailsActivity.buildTripIntent as a trip
         * started from a routine.
         */
        fun showRoutineResult(
            result: CommonResult?,
            context: Context
        ) {
            if (!(result != null)) {
                return
            }

            val allStops: MutableList<Stop?> = ArrayList()

            CityData.instance.config = C.I(context)
            val secondaryLegs = result.secondaryLegs
            // Leg 1 adds its first and last reduced stop, and leg 3 adds its own when the result
            // has a transfer. If reducedRouteStops is null the whole expression is null, so a null
            // entry is added and the fallback index 1 is never used.
            allStops.add(secondaryLegs[1].details?.reducedRouteStops?.get(0))
            allStops.add(
                secondaryLegs[1].details?.reducedRouteStops?.get(
                    secondaryLegs[1].details?.reducedRouteStops?.size?.minus(1) ?: 1
                )
            )

            if (result.transfers > 0) {
                allStops.add(secondaryLegs[3].details?.reducedRouteStops?.get(0))
                allStops.add(
                    secondaryLegs[3].details?.reducedRouteStops?.get(
                        secondaryLegs[3].details?.reducedRouteStops?.size?.minus(1)
                            ?: 1
                    )
                )
            }

            // The total distance adds up every secondary leg, walking legs included. For example,
            // legs of 300, 4200 and 150 give 4650.0.
            var totalDistance = 0.0
            for (leg in result.secondaryLegs) {
                totalDistance += leg.distance
            }

            // Saving the current time as the last search time ties this trip start to the user's
            // search timestamp.
            UalabeeUser.getInstance().lastSearchTimestamp = System.currentTimeMillis()

            val arrayList = java.util.ArrayList<Stop>()
            val busLegs = java.util.ArrayList<Leg>()
            // Only legs whose mode is not "WALK" add stops to the trip's stop list.
            for (leg in result.secondaryLegs) {
                if (leg.mode != "WALK") {
                    busLegs.add(leg)
                }
            }

            for (leg in busLegs) {
                // When a leg has no reduced list, or the reduced list is as long as the full one,
                // its stops come from getStopsBetween over the full stops. Otherwise the shorter
                // reduced list is used as it is.
                if (leg.details?.reducedRouteStops == null || leg.details?.reducedRouteStops?.size == leg.details?.stops?.size) {
                    arrayList.addAll(
                        SearchResultDetailsActivity.getStopsBetween(
                            leg.details?.stops ?: ArrayList<Stop>(),
                            leg
                        ))
                } else {
                    leg.details?.reducedRouteStops?.let { arrayList.addAll(it) }
                }
            }

            SearchResultDetailsActivity.buildTripIntent(
                SearchResultDetailsActivity.createArguments(result, arrayList, totalDistance, allStops, true),
                SearchResultDetailsActivity.buildAnalyticsBundle(result),
                context,
                null,
                "RoutineService.onStartCommand",
                true, result
            )
        }

        /**
         * Also used by onStartCommand's foreground call. It returns a quiet notification that has
         * an indeterminate progress bar.
         */
        fun buildNotification(context: Context): Notification {
            val CHANNEL_ID = context.getString(R.string.routines_channel_id)
            val channelName = context.getString(R.string.routines)
            val channelDesc = context.getString(R.string.routines_channel_desc)

            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            // Notification channels exist only from Android O. Creating a channel with an id that
            // already exists does not change its importance, so repeat calls are harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
                )
                // The channel has low importance and no sound, and its vibration pattern is a
                // single zero-length entry, so the status notification stays quiet.
                channel.vibrationPattern = longArrayOf(0)
                channel.enableVibration(true)
                channel.setShowBadge(true)
                channel.setSound(null, null)
                channel.description = channelDesc
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }

            // NOTIFICACION RUTINAS
            notificationBuilder
                .setColor(
                    context.resources
                        .getColor(R.color.colorPrimary)
                )
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_route_notification_24dp)
                .setSound(null)
                .setVibrate(null)
                .setDefaults(0)
                .setContentTitle(context.getString(R.string.routine_service_notification_title))
                .setProgress(0, 0, true)
            // setDefaults(0) and the null sound and vibration keep pre-O devices quiet as well.
            // setProgress(0, 0, true) shows a spinner with no fixed end.
            return notificationBuilder.build()
        }
    }
}
