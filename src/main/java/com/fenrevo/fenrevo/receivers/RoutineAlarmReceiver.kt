/*
 * Handles the app's own routine broadcasts and schedules the next ones, choosing by the int extra
 * type. A type 4 broadcast carries departure and return itineraries, a seven-day boolean calendar
 * and a return time. It cancels pending recovery work, and queues new recovery work through
 * scheduleRecovery when either list is null or reading them throws; it returns early only when
 * reading throws. It then calls scheduleRoutineAlarms, which builds a type 3 broadcast for the
 * current itineraries and a type 4 broadcast that re-runs this scheduling. Type 3 and 5 broadcasts
 * go to RoutineWorker as JSON or to RoutineService, as the remote config flag use_worker decides.
 */
package com.fenrevo.fenrevo.receivers

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity
import com.fenrevo.fenrevo.activities.SearchResultsActivity
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.services.RoutineService
import com.fenrevo.fenrevo.tasks.cityConfigType
import com.fenrevo.fenrevo.workers.RecoveryRoutinesItineraries
import com.fenrevo.fenrevo.workers.RoutineWorker
import kotlinx.serialization.json.JsonBuilder as c
import kotlinx.serialization.json.Json
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import org.json.JSONArray
import org.json.JSONObject
import pe.treep.app.R
import java.util.Calendar
import java.util.Date

/**
 * Every pending intent built in the companion targets this receiver by class and package; a type
 * other than 3, 4 or 5 leaves onReceive without doing anything.
 */
class RoutineAlarmReceiver : BroadcastReceiver() {

    /**
     * Tipo 4: programa las alarmas de la rutina.
     * Tipos 3 y 5: procesan los itinerarios con un worker o con [RoutineService].
     */
    override fun onReceive(context: Context, intent: Intent) {
        println("Ualabee routines: Nuevo intent recibido")
        // A missing extra gives -1, which matches neither 4, 3 nor 5 and so reaches the early
        // return below.
        val type = intent.getIntExtra("type", -1)

        if (type == 4) {
            println("Ualabee routines: Programando alarmas")
            val alarmType = intent.getIntExtra("alarm_type", -1)
            // One flag per day, seven entries; if the extra cannot be read, every day stays false.
            var routineCalendar = booleanArrayOf(false, false, false, false, false, false, false)

            try {
                // The cast succeeds when the extra was stored as a BooleanArray, as
                // scheduleRoutineAlarms stores it; an array of boxed Booleans makes it throw,
                // which the catch handles. A null extra gives seven false days.
                routineCalendar = intent.getSerializableExtra("routine_calendar") as BooleanArray? ?: arrayOf(false, false, false, false, false, false, false).toBooleanArray()
            } catch (e: Exception) {
                e.printStackTrace()

                FirebaseCrashlytics.getInstance().log("E/" + RoutineAlarmReceiver::class.java.name + "RoutineAlarmReceiver-Line: " + l0.k0())
                FirebaseCrashlytics.getInstance().recordException(e)

                // This second read takes the extra as a generic array, and again falls back to
                // seven false values when it is missing.
                val routineCalendarSerializable = intent.getSerializableExtra("routine_calendar") ?: arrayOf(
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false
                )

                val days = routineCalendarSerializable as Array<*>
                routineCalendar = booleanArrayOf(false, false, false, false, false, false, false)
                // Copies index by index into a fresh seven-slot array; a shorter source leaves the
                // remaining days false.
                for (i in days.indices) {
                    routineCalendar[i] = days[i] as Boolean
                }
            }

            // May be null, in which case scheduleRoutineAlarms computes no next date and builds no
            // type 4 intent.
            val returnRoutineTime = intent.getStringExtra("return_routine_time")

            // 40 minutos a partir de ahora
            val creadaTime = System.currentTimeMillis()
            // 40 * 60 * 1000 = 2,400,000 ms after now. The same value becomes the recovery work's
            // alarm_time_in_millis and the trigger time of the type 3 broadcast.
            val expirationTime = creadaTime + (40 * 60 * 1000)
            val actualTime = System.currentTimeMillis()

            var departureItineraries: ArrayList<ItinerarySteps>? = null
            var returnItineraries: ArrayList<ItinerarySteps>? = null

            try {
                departureItineraries = intent.getParcelableArrayListExtra("departure_itineraries")
                returnItineraries = intent.getParcelableArrayListExtra("return_itineraries")

                val workManager = WorkManager.getInstance(context)
                // scheduleRecovery enqueues with ExistingWorkPolicy.KEEP, so cancelling first
                // ensures that a request still pending from an earlier run cannot block the one
                // queued below.
                workManager.cancelUniqueWork("recoveryRoutinesItineraries")

                // A null list does not end this branch: recovery is queued and scheduling still
                // continues with the lists as they are.
                if (departureItineraries == null || returnItineraries == null) {
                    FirebaseCrashlytics.getInstance().log("E/" + RoutineAlarmReceiver::class.java.name + "UalabeeUser.onComplete:" + "Line: " + l0.k0())

                    scheduleRecovery(
                        alarmType,
                        expirationTime,
                        context,
                        NullPointerException("departureItineraries or returnItineraries is equals to null"),
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()

                FirebaseCrashlytics.getInstance().log("E/" + RoutineAlarmReceiver::class.java.name + "UalabeeUser.onComplete:" + "Line: " + l0.k0())

                scheduleRecovery(
                    alarmType,
                    expirationTime,
                    context,
                    e,
                )

                // Nothing is scheduled from this broadcast; only the recovery work queued just
                // above remains.
                return
            }

            // expirationTime fills the creadaTime parameter and is used as the absolute trigger
            // time of the type 3 broadcast.
            scheduleRoutineAlarms(
                context,
                departureItineraries,
                returnRoutineTime,
                routineCalendar,
                alarmType,
                returnItineraries,
                expirationTime
            )
            return
        }

        if (type != 3 && type != 5) {
            return
        }

        // A missing list becomes empty, so the worker gets the JSON text [] and the service gets
        // an empty list.
        var itineraries = intent.getParcelableArrayListExtra<ItinerarySteps>("itineraries")

        if (itineraries == null) {
            itineraries = arrayListOf()
        }

        l0.U()

        println("Ualabee routines: use_worker = ${FirebaseRemoteConfig.getInstance().getBoolean("use_worker")}")

        // Both paths receive the same type, alarm_type and itineraries; only the carrier differs.
        if (FirebaseRemoteConfig.getInstance().getBoolean("use_worker")) {
            val startJobSchedule = OneTimeWorkRequest.Builder(RoutineWorker::class.java)
            // The work is expedited while quota allows; once quota runs out, WorkManager runs it
            // as regular work instead of rejecting it.
            startJobSchedule.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            val data = Data.Builder().putInt("type", type)
                .putInt("alarm_type", intent.getIntExtra("alarm_type", -1))
                .putString("itineraries", serializeItineraries(itineraries))
                .build()
            startJobSchedule.setInputData(data)
            val work = startJobSchedule.build()
            WorkManager.getInstance(context).enqueue(work)
        } else {
            val startIntent = Intent(context, RoutineService::class.java)
            startIntent.putParcelableArrayListExtra("itineraries", itineraries)
            startIntent.putExtra("type", type)
            startIntent.putExtra("alarm_type", intent.getIntExtra("alarm_type", -1))

            // From Android 8.0 a start from the background must use startForegroundService, and
            // the started service then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startIntent)
            } else {
                context.startService(startIntent)
            }
        }
    }

    /**
     * Parses each itinerary's toString output as a JSON object, so that output must be a JSON
     * object or the JSONObject constructor throws JSONException. The parsed objects are collected
     * into an array whose string form is returned; an empty list returns [].
     */
    fun serializeItineraries(itineraries: ArrayList<ItinerarySteps>): String {
        val arrItineraries = JSONArray()
        Json { val json: c = this
            json.ignoreUnknownKeys = true
            json.isLenient = true
        }

        for (itinerary in itineraries) {
            val bItinerary = JSONObject(itinerary.toString())
            // put overwrites any existing step, so every itinerary handed to the worker starts at
            // step 0.
            bItinerary.put("step", 0)

            arrItineraries.put(bItinerary)
        }

        return arrItineraries.toString()
    }

    /**
     * Helpers callable without a receiver instance; onReceive uses scheduleRoutineAlarms and
     * scheduleRecovery from here.
     */
    companion object AlarmHelper {

        /**
         * Always calls scheduleItineraryAlarm for a type 3 broadcast at creadaTime. When
         * departureItineraries and returnRoutineTime are both non-null, it also reads nearDate and
         * alarmType from the bundle returned by com.microsoft.clarity.e5.l.f. It then passes a
         * type 4 intent carrying all inputs to C.g0 at that date, so that the next type 4
         * broadcast repeats this method.
         */
        fun scheduleRoutineAlarms(
            context: Context,
            departureItineraries: ArrayList<ItinerarySteps>?,
            returnRoutineTime: String?,
            routineCalendar: BooleanArray,
            pAlarmType: Int,
            returnItineraries: ArrayList<ItinerarySteps>?,
            creadaTime: Long
        ) {
            val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            var flags = PendingIntent.FLAG_UPDATE_CURRENT

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                flags = flags or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            }

            var nearestDateAux: Calendar? = null
            // Replaced by the bundle's alarmType, 0 when that key is absent, whenever a next date
            // is computed; only the type 4 intent carries the replaced value.
            var alarmType = pAlarmType

            if (departureItineraries != null && returnRoutineTime != null) {
                val bundle = com.microsoft.clarity.e5.l.f(departureItineraries, routineCalendar, returnRoutineTime)
                // The cast to a non-null Calendar throws if the bundle has no nearDate entry.
                nearestDateAux = bundle.getSerializable("nearDate") as Calendar
                alarmType = bundle.getInt("alarmType", 0)
            }

            // Takes pAlarmType, the type received, so the choice between departure and return
            // lists follows the incoming type rather than the recomputed one.
            scheduleItineraryAlarm(context, departureItineraries, returnItineraries, pAlarmType, creadaTime)

            if (returnRoutineTime != null && departureItineraries != null) {
                val notifyIntent1 = Intent(context, RoutineAlarmReceiver::class.java)
                // The explicit class and package address the broadcast to this app;
                // FLAG_RECEIVER_FOREGROUND runs it at foreground priority.
                notifyIntent1.setPackage(context.packageName)
                notifyIntent1.addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                notifyIntent1.putExtra("type", 4)
                notifyIntent1.putExtra("alarm_type", alarmType)
                notifyIntent1.putParcelableArrayListExtra("departure_itineraries", departureItineraries)
                notifyIntent1.putParcelableArrayListExtra("return_itineraries", returnItineraries)
                // Stored as a serializable extra, which is why onReceive reads it back with
                // getSerializableExtra.
                notifyIntent1.putExtra("routine_calendar", routineCalendar)
                notifyIntent1.putExtra("return_routine_time", returnRoutineTime)

                // Request code 0 with FLAG_UPDATE_CURRENT makes each schedule replace the previous
                // type 4 alarm. Below Android 11 only FLAG_UPDATE_CURRENT is set.
                val mRoutineAlarmIntent1 = PendingIntent.getBroadcast(context, 0, notifyIntent1, flags)

                // Without a computed date, no type 4 intent is handed to C.g0 from this call.
                if (nearestDateAux != null) {
                    println("Ualabee routines: Alarma 1 programada: " + Date(nearestDateAux.timeInMillis))
                    C.g0(context, nearestDateAux.timeInMillis, mRoutineAlarmIntent1)
                }
            }
        }

        /**
         * alarmType 0 picks departureItineraries and any other value picks returnItineraries; a
         * null pick schedules nothing. For example, alarmType 1 with null returnItineraries does
         * nothing even when departures exist. Request code 3 keeps this pending intent apart from
         * the type 4 one with code 0. Intents that differ only in extras count as the same pending
         * intent, so each call replaces the previous type 3 extras.
         */
        fun scheduleItineraryAlarm(
            context: Context,
            departureItineraries: ArrayList<ItinerarySteps>?,
            returnItineraries: ArrayList<ItinerarySteps>?,
            alarmType: Int,
            creadaTime: Long
        ) {
            val itineraries = if (alarmType == 0) {
                departureItineraries
            } else {
                returnItineraries
            }
            var flags = PendingIntent.FLAG_UPDATE_CURRENT

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                flags = flags or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            }

            if (itineraries != null) {
                val notifyIntent = Intent(context, RoutineAlarmReceiver::class.java)
                notifyIntent.setPackage(context.packageName)
                notifyIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                notifyIntent.putExtra("type", 3)
                notifyIntent.putParcelableArrayListExtra("itineraries", itineraries)
                notifyIntent.putExtra("alarm_type", alarmType)

                val mRoutineAlarmIntent = PendingIntent.getBroadcast(context, 3, notifyIntent, flags)

                // creadaTime is an absolute epoch time in milliseconds; from onReceive it is now
                // plus 40 minutes.
                C.g0(context, creadaTime, mRoutineAlarmIntent)
                println("Ualabee routines: Alarma 0 programada: " + Date(creadaTime))
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun earliestItinerary(itineraries: ArrayList<ItinerarySteps>): ItinerarySteps? {
            itineraries.sortWith(StartTimeComparator())

            return if (itineraries.size > 0) {
                itineraries[0]
            } else null
        }

        private class StartTimeComparator : Comparator<ItinerarySteps> {
            override fun compare(p0: ItinerarySteps, p1: ItinerarySteps): Int = compareValues(p0.result?.startTime, p1.result?.startTime)
        }

        /**
         * Records the exception, then enqueues RecoveryRoutinesItineraries as unique work named
         * recoveryRoutinesItineraries that waits for a connected network. With KEEP, a request
         * already pending under that name stays and this one is dropped. A null alarmType or time
         * is left out of the input data, so the worker finds no such key.
         */
        fun scheduleRecovery(alarmType: Int?, time: Long?, context: Context, e: Exception?) {
            if (e != null) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            val constraints =
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

            val startJobSchedule = OneTimeWorkRequest.Builder(RecoveryRoutinesItineraries::class.java)
            startJobSchedule.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            startJobSchedule.setConstraints(constraints)

            val data: Data.Builder = Data.Builder()

            if (alarmType != null) {
                data.putInt("alarm_type", alarmType)
            }

            if (time != null) {
                data.putLong("alarm_time_in_millis", time)
            }

            startJobSchedule.setInputData(data.build())
            val work = startJobSchedule.build()

            WorkManager.getInstance(context).enqueueUniqueWork("recoveryRoutinesItineraries", ExistingWorkPolicy.KEEP, work)
        }

        /**
         * Creates or updates the low-importance routines channel, then posts notification 1004
         * with a tap intent, an optional dismiss intent and two action buttons. User and location
         * fields in params go into the tap intent, and into the dismiss intent only when
         * suggestStartTripMode is false.
         */
        fun showRoutineNotification(
            context: Context,
            title: String,
            desc: String,
            suggestStartTripMode: Boolean,
            intentAction: Intent?,
            intentDelete: Intent?,
            commonResult: CommonResult?,
            configCiudad: ConfigCiudad
        ) {
            val notificationBuilder = NotificationCompat.Builder(context, context.getString(R.string.routines_channel_id))

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val importance = NotificationManager.IMPORTANCE_LOW

            // Canal de notificaciones para Android 8.0 o superior
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelTitle: String = context.getString(R.string.routines)
                val channelDescription: String = context.getString(R.string.routines_channel_desc)

                // Creating a channel whose id already exists only updates its name and
                // description; the importance, sound and vibration set here apply only when the
                // channel is first created.
                val notificationChannel = android.app.NotificationChannel(context.getString(R.string.routines_channel_id), channelTitle, importance)
                notificationChannel.vibrationPattern = longArrayOf(0)
                notificationChannel.enableVibration(true)
                notificationChannel.setShowBadge(true)
                notificationChannel.setSound(null, null)
                notificationChannel.description = channelDescription
                notificationManager.createNotificationChannel(notificationChannel)
            }

            notificationBuilder.setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(desc))

            val params = Bundle()

            params.putString("user_id", UalabeeUser.getInstance().userId)
            params.putString("os", "android")

            val mLastLocation = UalabeeUser.getInstance().location
            if (mLastLocation != null) {
                params.putDouble("lat", mLastLocation.latitude)
                params.putDouble("lng", mLastLocation.longitude)
            }

            params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().birthdayTimestamp)
            params.putString("user_gender", UalabeeUser.getInstance().gender)

            val configCiudad1 = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing or empty stored config gives city_id -1 and skips the l0.O0 call.
            val jsonCity = configCiudad1.getString("last-city-config-v1", "")

            if (jsonCity != null && jsonCity != "") {
                // city_id comes from the stored last-city-config-v1, not from the configCiudad
                // parameter.
                val lastCityConfig = Gson().fromJson<ConfigCiudad>(jsonCity, cityConfigType)

                params.putString("city_id", lastCityConfig.cityId.toString())

                l0.O0(context, "routine_notification_show", C.G(lastCityConfig))
            } else {

                params.putString("city_id", "-1")
            }

            var flags = 0
            var flagsDelete = 0

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                flagsDelete = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT
                flagsDelete = PendingIntent.FLAG_UPDATE_CURRENT
            }

            // configCiudad is copied from the tap intent's extra-config-ciudad, which
            // buildResultIntent sets only when it has a non-null config.
            intentDelete?.putExtra("type", "routines_notif_dismiss")
            intentDelete?.putExtra("configCiudad", intentAction?.getParcelableExtra<ConfigCiudad>("extra-config-ciudad"))

            if (suggestStartTripMode) {
                intentDelete?.putExtra("from", "suggest_start_trip_mode_notification")
            } else {
                intentDelete?.putExtras(params)
                intentDelete?.putExtra("from", "arrival_time_notification")
            }

            // Request code 1 for start-trip suggestions and 0 otherwise keeps the two dismiss
            // intents apart, so FLAG_UPDATE_CURRENT does not mix their extras.
            intentDelete?.let {
                notificationBuilder.setDeleteIntent(
                    PendingIntent.getBroadcast(
                        context,
                        if (suggestStartTripMode) 1 else 0,
                        it,
                        flagsDelete
                    )
                )
            }
            intentAction?.putExtras(params)

            intentAction?.putExtra("type", "routines_notif_click")
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity,
            // delivering this intent to onNewIntent instead of stacking a new one.
            intentAction?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
            intentAction?.putExtra("key-is-opened-from-notification-or-deeplink", true)
            val pendingIntent: PendingIntent? = intentAction?.let {
                // Request code 0 means each new tap intent for the same activity overwrites the
                // extras of the previous one.
                PendingIntent.getActivity(context, 0, it, flags)
            }

            // Set the intent to be launched when the notification is tapped
            notificationBuilder.apply {
                pendingIntent?.let {
                    setContentIntent(it)
                }
            }

            // Sound, vibration and defaults are cleared so the notification is silent on devices
            // below 8.0, where no channel applies.
            notificationBuilder
                .setColor(context.resources.getColor(R.color.colorPrimary))
                .setAutoCancel(true)
                .setColorized(true)
                .setSmallIcon((R.drawable.ic_notification_small))
                .setSound(null)
                .setVibrate(null)
                .setDefaults(0)
                .setContentTitle(title)
                .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(desc))
                .setContentText(desc)

            l0.U()

            val intentActionClick = Intent(context, NotificationActionClickReceiver::class.java)
            intentActionClick.putExtra("type", "routines_notif_action_click")

            // configCiudad is forwarded only when the tap intent carries one.
            intentAction?.getParcelableExtra<ConfigCiudad>("extra-config-ciudad")?.let {
                intentActionClick.putExtra(
                    "configCiudad",
                    intentAction.getParcelableExtra<Parcelable>("extra-config-ciudad")
                )
            }

            if (suggestStartTripMode) {
                intentActionClick.putExtra("from", "suggest_start_trip_mode_notification")
            } else {
                intentActionClick.putExtra("from", "arrival_time_notification")
            }

            intentActionClick.putExtra("key-is-opened-from-notification-or-deeplink", true)
            // Uses the same 1-or-0 request code split as the dismiss intent.
            val pendingIntentEnableTrackingAlarm = PendingIntent.getBroadcast(
                context,
                if (suggestStartTripMode) 1 else 0,
                intentActionClick,
                flags
            )

            // El valor de los flags se usa como request code
            val enable_background_tracking = Intent(context, NotificationActionClickReceiver::class.java)
            enable_background_tracking.putExtra("enable_background_tracking", true)
            enable_background_tracking.putExtra("common_result", commonResult)

            enable_background_tracking.putExtra("config_ciudad", configCiudad)
            enable_background_tracking.putExtra("key-is-opened-from-notification-or-deeplink", true)
            // The request code is the flags value: FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE on Android
            // 11 and above, FLAG_UPDATE_CURRENT below. Either way it differs from 0 and 1, so this
            // intent does not replace the action intent above.
            val pendingIntentEnableBackgroundTracking = PendingIntent.getBroadcast(context, flags, enable_background_tracking, flagsDelete)

            notificationBuilder.addAction(
                R.drawable.ic_cancel_24px,
                context.resources.getString(R.string.routines_notification_action_text),
                pendingIntentEnableTrackingAlarm
            )

            notificationBuilder.addAction(
                R.drawable.ic_notifications_24px,
                context.getString(R.string.enable_automatic_tracking),
                pendingIntentEnableBackgroundTracking
            )

            // A fixed id means each call replaces the previous routine notification instead of
            // adding another one.
            notificationManager.notify(1004, notificationBuilder.build())
        }

        /**
         * Exactly one itinerary opens SearchResultDetailsActivity with the result parameter as
         * extra-result. Any other count, including zero, opens SearchResultsActivity with the
         * non-null results of all itineraries, so an empty list gives an empty search-results
         * extra. extra-config-ciudad is added only when configCiudad is non-null.
         */
        fun buildResultIntent(itineraries: ArrayList<ItinerarySteps>, configCiudad: ConfigCiudad?, context: Context, result: CommonResult?, alarmType: Int): Intent {
            var intent: Intent

            if (itineraries.size == 1) {
                intent = Intent(context, SearchResultDetailsActivity::class.java)

                configCiudad?.let {
                    intent.putExtra("extra-config-ciudad", configCiudad)
                }

                intent.putExtra("extra-alarm-type", alarmType)
                intent.putExtra("result-type", 0)
                intent.putExtra("extra-result", result)
            } else {
                intent = Intent(context, SearchResultsActivity::class.java)

                configCiudad?.let {
                    intent.putExtra("extra-config-ciudad", configCiudad)
                }

                intent.putExtra("extra-alarm-type", alarmType)

                val commonResults = arrayListOf<CommonResult>()

                for (itinerarySteps in itineraries) {
                    itinerarySteps.result?.let {
                        commonResults.add(it)
                    }
                }

                intent.putParcelableArrayListExtra("search-results", commonResults)
            }

            intent.putExtra("extra-start-trip-mode-from-notification-click", true)

            return intent
        }
    }
}
