package com.microsoft.clarity.e5

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.PreferenceManager
import androidx.work.WorkManager
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.Routine
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.RoutineAlarmReceiver
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.microsoft.clarity.d5.C
import org.json.JSONArray
import org.json.JSONObject
import pe.treep.app.R
import java.util.Calendar

/**
 * The routines: the user's morning (departure) and evening (return) routine, the trips chosen
 * for them and the alarms that announce them.
 */
class l {

    companion object {
        /** The routine alarm (type 4) rings this long before the routine's trip. */
        private const val ALARM_LEAD_MS = 40L * 60L * 1000L

        /** Request codes of the routine alarms (RoutineAlarmReceiver types 4, 3 and 5). */
        private val ALARM_REQUEST_CODES = intArrayOf(0, 3, 5)

        /** The user's departure routine (an empty one while there is none). */
        @JvmStatic
        fun i(): Routine = UalabeeUser.getInstance().routines.getOrNull(0) ?: Routine()

        /** The user's return routine (an empty one while there is none). */
        @JvmStatic
        fun j(): Routine = UalabeeUser.getInstance().routines.getOrNull(1) ?: Routine()

        private fun days(routine: Routine): BooleanArray {
            val calendar = routine.routineCalendar
            return booleanArrayOf(
                calendar.monday, calendar.tuesday, calendar.wednesday, calendar.thursday,
                calendar.friday, calendar.saturday, calendar.sunday
            )
        }

        /** The first step of each chosen trip of a routine: what the routine alarms carry. */
        private fun firstSteps(routine: Routine): ArrayList<ItinerarySteps> =
            ArrayList(routine.routineItineraries.mapNotNull { it.firstOrNull() })

        /** Index of a day in a routine calendar, Monday first. */
        private fun dayIndex(day: Calendar): Int = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7

        /**
         * When the next routine alarm rings ("nearDate", a Calendar) and for which routine
         * ("alarmType": 0 departure, 1 return): [ALARM_LEAD_MS] before the earliest chosen
         * departure trip or before [returnTime] ("H:mm"), on the next day the calendar marks.
         */
        @JvmStatic
        fun f(departureItineraries: ArrayList<ItinerarySteps>?, routineCalendar: BooleanArray, returnTime: String?): Bundle {
            val times = ArrayList<Pair<Int, Int>>()
            departureItineraries?.mapNotNull { it.result?.startTime }?.minOrNull()?.let { start ->
                val departure = Calendar.getInstance().apply { timeInMillis = start }
                times.add(Pair(0, departure.get(Calendar.HOUR_OF_DAY) * 60 + departure.get(Calendar.MINUTE)))
            }
            returnTime?.split(":")?.takeIf { it.size >= 2 }?.let { parts ->
                val minutes = parts[0].trim().toIntOrNull()?.times(60)?.plus(parts[1].trim().toIntOrNull() ?: 0)
                if (minutes != null) times.add(Pair(1, minutes))
            }
            val now = System.currentTimeMillis()
            var nearest: Calendar? = null
            var alarmType = 0
            for (offset in 0..7) {
                val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
                if (!routineCalendar.getOrElse(dayIndex(day)) { false }) continue
                for ((type, minutes) in times) {
                    val alarm = (day.clone() as Calendar).apply {
                        set(Calendar.HOUR_OF_DAY, minutes / 60)
                        set(Calendar.MINUTE, minutes % 60)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                        timeInMillis -= ALARM_LEAD_MS
                    }
                    if (alarm.timeInMillis > now && (nearest == null || alarm.before(nearest))) {
                        nearest = alarm
                        alarmType = type
                    }
                }
            }
            val bundle = Bundle()
            // With no day or time to go by, the routines are looked at again in a day.
            bundle.putSerializable("nearDate", nearest ?: Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) })
            bundle.putInt("alarmType", alarmType)
            return bundle
        }

        private fun flags(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT

        private fun notificationsEnabled(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_key_routine_notif_enable), true)

        /**
         * Arms the routine alarm (RoutineAlarmReceiver type 4) for the departure and return
         * routines, when routine notifications are on. With [keepArmed] an alarm already armed
         * is left as it is.
         */
        @JvmStatic
        fun H(routines: ArrayList<Routine>, context: Context, keepArmed: Boolean) {
            if (routines.size < 2 || !notificationsEnabled(context)) return
            val intent = Intent(context, RoutineAlarmReceiver::class.java)
            intent.setPackage(context.packageName)
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            if (keepArmed && PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null) {
                return
            }
            val departure = firstSteps(routines[0])
            val calendar = days(routines[0])
            val bundle = f(departure, calendar, routines[1].time)
            intent.putExtra("type", 4)
            intent.putExtra("alarm_type", bundle.getInt("alarmType"))
            intent.putParcelableArrayListExtra("departure_itineraries", departure)
            intent.putParcelableArrayListExtra("return_itineraries", firstSteps(routines[1]))
            intent.putExtra("routine_calendar", calendar)
            intent.putExtra("return_routine_time", routines[1].time)
            val nearDate = bundle.getSerializable("nearDate") as Calendar
            C.g0(context, nearDate.timeInMillis, PendingIntent.getBroadcast(context, 0, intent, flags()))
        }

        /** The alarms are gone after a restart: arms them again (all of them when [rearm]). */
        @JvmStatic
        fun s(routines: ArrayList<Routine>, context: Context, rearm: Boolean) {
            H(routines, context, !rearm)
        }

        /** Turns the routine alarms on (armed from the user's routines) or off (all cancelled). */
        @JvmStatic
        fun y(context: Context, enabled: Boolean) {
            if (enabled) {
                H(UalabeeUser.getInstance().routines, context, false)
                return
            }
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            for (code in ALARM_REQUEST_CODES) {
                val intent = Intent(context, RoutineAlarmReceiver::class.java).setPackage(context.packageName)
                PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                    ?.let { alarmManager.cancel(it); it.cancel() }
            }
            WorkManager.getInstance(context).cancelUniqueWork("recoveryRoutinesItineraries")
        }

        /** Switches the routine notifications on or off (the setting and the alarms). */
        @JvmStatic
        fun k(context: Context, enabled: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_routine_notif_enable), enabled).apply()
            y(context, enabled)
        }

        /**
         * The routines changed (for example whether they start the trip mode): they are saved
         * again, and with [enabled] notifications their alarms are armed again ([keepArmed] keeps
         * an armed one). [fromSetup] is false when the change came from a notification.
         */
        @JvmStatic
        fun l(enabled: Boolean, morning: Routine, night: Routine, keepArmed: Boolean, context: Context, fromSetup: Boolean) {
            val routines = arrayListOf(morning, night)
            z(routines, context)
            if (enabled) H(routines, context, keepArmed) else y(context, false)
        }

        /**
         * Keeps the trips chosen for the routines (the result of each routine itinerary) in the
         * routines preferences, where UalabeeUser matches them with the itineraries again.
         */
        @JvmStatic
        fun z(routines: ArrayList<Routine>, context: Context) {
            if (routines.size < 2) return
            val gson = Gson()
            fun results(routine: Routine): JSONArray {
                val array = JSONArray()
                for (itinerary in routine.routineItineraries) {
                    val result: CommonResult = itinerary.firstOrNull()?.result ?: continue
                    array.put(JSONObject(gson.toJson(result)))
                }
                return array
            }
            val json = JSONObject()
            json.put("departure_search_results", results(routines[0]))
            json.put("return_search_results", results(routines[1]))
            context.getSharedPreferences(context.getString(R.string.routines_preferences), Context.MODE_PRIVATE)
                .edit().putString("search-results-selected-in-routines", json.toString()).apply()
        }

        /**
         * Keeps the lines (shape ids) the routines ride, so their paths can be shown with the
         * favourites. Completes with true.
         */
        @JvmStatic
        fun E(context: Context, routines: ArrayList<Routine>, shapeIds: ArrayList<String>): Task<Boolean> {
            val distinct = JSONArray()
            shapeIds.filter { it.isNotEmpty() }.distinct().forEach { distinct.put(it) }
            context.getSharedPreferences(context.getString(R.string.routines_preferences), Context.MODE_PRIVATE)
                .edit().putString("routine-shape-ids", distinct.toString()).apply()
            return Tasks.forResult(true)
        }
    }
}
