package com.microsoft.clarity.d5

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.Leg
import com.microsoft.clarity.L4.h
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Arrival times: the realtime arrivals hub of the API, the arrival of a line at a stop, and how
 * arrival times are written and shown.
 */
class O {

    companion object {
        /** Arrivals longer ago than this no longer count as upcoming. */
        private const val PAST_TOLERANCE_MS = 60_000L

        /** How arrival times travel between the routines code (alarms, notifications, bundles). */
        @JvmStatic
        fun q(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        /**
         * An arrival time ("HH:mm", today) as shown to the user: the minutes left ("5'") while
         * under an hour away and [relative] is asked, otherwise the time itself. Realtime times
         * are set in bold.
         */
        @JvmStatic
        fun t(time: String?, relative: Boolean, realtime: Boolean): CharSequence {
            if (time.isNullOrEmpty()) return ""
            var text: String = time
            if (relative) {
                try {
                    val parsed = Calendar.getInstance()
                    parsed.time = SimpleDateFormat("HH:mm", Locale.US).parse(time)!!
                    val arrival = Calendar.getInstance()
                    arrival.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY))
                    arrival.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE))
                    arrival.set(Calendar.SECOND, 0)
                    arrival.set(Calendar.MILLISECOND, 0)
                    val minutes = (arrival.timeInMillis - System.currentTimeMillis()) / 60_000L
                    if (minutes in 0..59) text = "$minutes'"
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (!realtime) return text
            val spannable = SpannableString(text)
            spannable.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }

        /**
         * The realtime hub's arrivals at a stop: one entry per line and direction, with
         * "routeId", "directionId", "realtimes" [{"realtimeArrival": ms}] and "schedules"
         * [{"scheduledArrival": ms}]. Null when the hub can't be read. Blocking.
         */
        @JvmStatic
        fun u(cityId: Int, stopId: String?): JSONArray? {
            if (stopId.isNullOrEmpty()) return null
            return try {
                val body = JSONObject()
                body.put("city_id", cityId)
                body.put("stop_id", stopId)
                h.r(h.g() + "stops/getRealtimeArrivals", body, "POST", com.microsoft.clarity.L4.a.a.toInt(), null)
                    ?.optJSONArray("result")
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        private fun earliestUpcoming(times: JSONArray?, key: String): Long? {
            if (times == null) return null
            val now = System.currentTimeMillis() - PAST_TOLERANCE_MS
            var earliest: Long? = null
            for (i in 0 until times.length()) {
                val time = times.optJSONObject(i)?.optLong(key, -1L) ?: -1L
                if (time >= now && (earliest == null || time < earliest)) earliest = time
            }
            return earliest
        }

        /**
         * The next arrival of line [routeId] in direction [directionId] among the hub's
         * [arrivals]: the earliest realtime one, else the earliest scheduled one. The bundle
         * holds "routeId", "directionId", "isRealtime", "arrivalTimeMs" and "arrivalTime" (in
         * [q]'s format); null when the line has no upcoming arrival.
         */
        @JvmStatic
        fun v(arrivals: JSONArray?, routeId: String, directionId: Int): Bundle? {
            if (arrivals == null) return null
            for (i in 0 until arrivals.length()) {
                val entry = arrivals.optJSONObject(i) ?: continue
                if (entry.optString("routeId") != routeId || entry.optInt("directionId", -1) != directionId) continue
                val realtime = earliestUpcoming(entry.optJSONArray("realtimes"), "realtimeArrival")
                val time = realtime ?: earliestUpcoming(entry.optJSONArray("schedules"), "scheduledArrival") ?: return null
                val bundle = Bundle()
                bundle.putString("routeId", routeId)
                bundle.putInt("directionId", directionId)
                bundle.putBoolean("isRealtime", realtime != null)
                bundle.putLong("arrivalTimeMs", time)
                bundle.putString("arrivalTime", q().format(Date(time)))
                return bundle
            }
            return null
        }

        private fun applyArrival(leg: Leg, arrival: Bundle, config: ConfigCiudad?) {
            val time = arrival.getLong("arrivalTimeMs", -1L)
            if (time < 0) return
            val format = SimpleDateFormat("HH:mm", Locale.getDefault())
            config?.cityTimezone?.let { format.timeZone = TimeZone.getTimeZone(it) }
            leg.isRealtime = arrival.getBoolean("isRealtime")
            leg.realtimeArrivalv1 = time
            leg.realtimeArrival = format.format(Date(time))
            leg.realStartTime = time
        }

        /**
         * Puts a line's next arrival ([v]) on the transit leg of [result] that rides that line
         * (the second leg when none matches).
         */
        @JvmStatic
        fun x(result: CommonResult, arrival: Bundle, config: ConfigCiudad?) {
            val routeId = arrival.getString("routeId")
            val leg = result.secondaryLegs.firstOrNull { it.mode != "WALK" && it.routeId == routeId }
                ?: result.secondaryLegs.getOrNull(1)
                ?: return
            applyArrival(leg, arrival, config)
        }

        /**
         * Carries the legs' new start times through the trip: each leg after one that starts
         * late or early ends and starts that much later or earlier, up to the arrival.
         */
        @JvmStatic
        fun y(result: CommonResult) {
            var shift = 0L
            for (leg in result.secondaryLegs) {
                val realStart = leg.realStartTime
                if (realStart != null && leg.realtimeArrivalv1 > 0) {
                    shift = realStart - leg.startTime
                } else if (shift != 0L) {
                    leg.realStartTime = leg.startTime + shift
                }
                if (shift != 0L) leg.realEndTime = leg.endTime + shift
            }
            result.updatingArrivalTime = false
        }

        /** Refreshes every transit leg of [result] with its line's next arrival from the hub. */
        @JvmStatic
        suspend fun w(config: ConfigCiudad?, result: CommonResult) = withContext(Dispatchers.IO) {
            if (config == null) return@withContext
            val arrivalsByStop = HashMap<String, JSONArray?>()
            for (leg in result.secondaryLegs) {
                if (leg.mode == "WALK") continue
                val stopId = leg.from.stopId ?: continue
                val routeId = leg.routeId ?: continue
                val directionId = leg.details?.direction_id ?: continue
                val arrivals = arrivalsByStop.getOrPut(stopId) { u(config.cityId, stopId) }
                v(arrivals, routeId, directionId)?.let { applyArrival(leg, it, config) }
            }
            y(result)
        }

        private fun hubArrivals(cityId: Int, stopId: String?, build: (JSONObject, JSONObject) -> Unit): List<JSONObject>? {
            val arrivals = u(cityId, stopId) ?: return null
            val format = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val list = ArrayList<JSONObject>()
            for (i in 0 until arrivals.length()) {
                val entry = arrivals.optJSONObject(i) ?: continue
                val realtime = earliestUpcoming(entry.optJSONArray("realtimes"), "realtimeArrival")
                val time = realtime ?: earliestUpcoming(entry.optJSONArray("schedules"), "scheduledArrival") ?: continue
                val arrival = JSONObject()
                arrival.put("arrivalTime", format.format(Date(time)))
                arrival.put("isRealtime", realtime != null)
                build(entry, arrival)
                list.add(arrival)
            }
            return list
        }

        /** Next arrivals at a stop of city 29's buses, keyed by line name ("routeId"). */
        @JvmStatic
        fun m(stopId: String?): List<JSONObject>? = hubArrivals(29, stopId) { entry, arrival ->
            arrival.put("routeId", entry.optString("routeName", entry.optString("routeId")))
        }

        /**
         * Next arrivals at a stop of city 30's buses, keyed by shape ("routeId"), with whether the
         * bus has a ramp ("rampa").
         */
        @JvmStatic
        fun n(stopId: String?): List<JSONObject>? = hubArrivals(30, stopId) { entry, arrival ->
            arrival.put("routeId", entry.optString("shapeId", entry.optString("routeId")))
            arrival.put("rampa", entry.optInt("wheelchairAccessible", 0))
        }
    }
}
