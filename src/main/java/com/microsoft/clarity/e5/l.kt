package com.microsoft.clarity.e5

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import androidx.work.WorkManager
import com.fenrevo.fenrevo.activities.RoutinesSetupActivity.Companion.EditTarget
import com.fenrevo.fenrevo.activities.RoutinesSetupActivity.Companion.RoutineStep
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.FavPlace
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.Routine
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.RoutineAlarmReceiver
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.microsoft.clarity.O4.f
import com.microsoft.clarity.O4.g
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.X4.c as Event
import com.microsoft.clarity.g5.c as State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.json.JSONArray
import org.json.JSONObject
import pe.treep.app.R
import java.util.Calendar

/**
 * The routines: the user's morning (departure) and evening (return) routine, the trips chosen
 * for them and the alarms that announce them.
 *
 * An instance is the view model of the routines setup screen: it walks the user through the
 * routine (start point, arrival point, days and times, departure trips, return trips), shows the
 * summary and saves both routines to the user's Firestore documents
 * (users/{uid}/routines/{cityId}_{0 departure|1 return}, field "routine": the Routine as JSON).
 */
class l(application: Application, private val savedState: SavedStateHandle) : AndroidViewModel(application), f {

    /**
     * The screen's events go in here (the screen sends them from its coroutines). They are
     * handled in order once the screen's current work is done, as the screen expects (it sends an
     * event, then moves its own step on).
     */
    inner class Events {
        suspend fun t(event: Event) {
            viewModelScope.launch(Dispatchers.Main) { handle(event) }
        }
    }

    private val events = Events()
    /** Replays the latest state; several states in a row are all delivered. */
    private val state = MutableSharedFlow<State>(replay = 1, extraBufferCapacity = 8)
    /** The routine being set up: departure (from the start point to the arrival point) and return. */
    private var departure = Routine()
    private var back = newReturnRoutine()
    /** The summary was shown: later steps are single edits, not a full pass of the wizard. */
    private var summaryShown = false
    private var loginAsked = false
    private var saveAfterLogin = false
    private var favPlaces: List<FavPlace> = emptyList()

    private val context: Context get() = getApplication()

    override fun b(): Flow<g> = state

    fun a(): Events = events

    /** The departure routine being set up. */
    fun q(): Routine = departure

    /** The return routine being set up. */
    fun s(): Routine = back

    /** The trips chosen for the departure ([departureTrips]) or the return routine. */
    fun t(departureTrips: Boolean): ArrayList<SearchResult> =
        ArrayList((if (departureTrips) departure else back).routineItineraries.mapNotNull { it.firstOrNull()?.result })

    private fun emit(newState: State) {
        state.tryEmit(newState)
    }

    private fun handle(event: Event) {
        when (event) {
            Event.g -> load(false)
            is Event.l -> {
                readFavPlaces(event.a())
                load(true)
            }
            is Event.j -> openPlacePicker(event.a(), null)
            is Event.m -> {
                val data = event.a()
                takePlace(data, event.b())
                if (event.b()) {
                    openPlacePicker(RoutineStep.ARRIVAL_POINT, data.getSerializableExtra("edit-button-clicked") as? EditTarget)
                } else {
                    emit(State.m(daysAndTimesIntent()))
                }
            }
            is Event.i -> emit(State.d(STEP_DAYS_AND_TIMES, daysAndTimesIntent()))
            is Event.k -> {
                val toArrival = event.a() != RoutineStep.RETURN_TRIPS
                val step = if (toArrival) STEP_DEPARTURE_TRIPS else STEP_RETURN_TRIPS
                emit(State.f(if (summaryShown) null else step, tripsIntent(toArrival)))
            }
            is Event.o -> takePicked(event.a())
            Event.e -> if (summaryShown) showSummary() else emit(State.k(hasSavedRoutines()))
            Event.p -> save()
            is Event.n -> k(context, !event.a())
            is Event.a -> {
                departure.startTripMode = event.a()
                back.startTripMode = event.a()
            }
            is Event.b -> departure.arriveBy = event.a()
            Event.c_2 -> {
                departure = Routine()
                back = newReturnRoutine()
                summaryShown = false
                emit(State.l)
            }
            Event.d -> {
                // The saved routines are read again (the ones in memory may hold the changes).
                UalabeeUser.getInstance().routines = ArrayList()
                departure = Routine()
                back = newReturnRoutine()
                summaryShown = false
                load(false)
            }
            Event.f -> showSummary()
            Event.h -> emit(State.b)
        }
    }

    /** A new return routine: leaving the arrival point at 17:00. */
    private fun newReturnRoutine(): Routine = Routine(time = "17:00")

    private fun hasSavedRoutines(): Boolean = UalabeeUser.getInstance().routines.size >= 2

    private fun showSummary() {
        summaryShown = true
        emit(State.n)
    }

    /** The screen starts (or comes back from signing in or choosing a city): load the routines. */
    private fun load(fromSavedPlaces: Boolean) {
        if (CityData.instance.config == null) {
            emit(State.i)
            return
        }
        val user = FirebaseAuth.getInstance().currentUser
        val loginNeeded = user == null ||
            (user.isAnonymous && FirebaseRemoteConfig.getInstance().getLong("ex_routines_login") >= 1)
        if (loginNeeded) {
            saveAfterLogin = false
            if (!loginAsked) {
                loginAsked = true
                emit(State.j)
                return
            }
        } else if (saveAfterLogin) {
            saveAfterLogin = false
            save()
            return
        }
        // A routine set up in this screen is kept, not replaced by the saved one.
        if (summaryShown) {
            showSummary()
            return
        }
        emit(State.h)
        val loading: Task<Boolean> = if (loginNeeded) Tasks.forResult(false) else UalabeeUser.loadRoutines(context)
        loading.addOnCompleteListener {
            if (!loginNeeded && it.result != true) {
                emit(State.o)
                return@addOnCompleteListener
            }
            val routines = UalabeeUser.getInstance().routines
            if (routines.size >= 2) {
                departure = routines[0]
                back = routines[1]
                showSummary()
            } else {
                prefillFromSavedPlaces()
                emit(if (fromSavedPlaces) State.l else State.k(savedState.get<Boolean>("first-launch") != true))
            }
        }
    }

    private fun readFavPlaces(intent: Intent) {
        val places = ArrayList<FavPlace>()
        intent.getParcelableArrayListExtra<FavPlace>("extra-fav-places")?.let { places.addAll(it) }
        intent.getParcelableExtra<FavPlace>("extra-place")?.let { place -> places.removeAll { it.id == place.id }; places.add(0, place) }
        favPlaces = places
    }

    /** A new routine goes from home to work when the user saved those places. */
    private fun prefillFromSavedPlaces() {
        favPlaces.firstOrNull { it.type == "home" }?.let { if (departure.fromName.isEmpty()) setPoint(it.name, it.latLng, "saved_place", it.address, it.id, true, true) }
        favPlaces.firstOrNull { it.type == "work" }?.let { if (departure.toName.isEmpty()) setPoint(it.name, it.latLng, "saved_place", it.address, it.id, true, false) }
    }

    /** Sets the start point ([isStart]) or the arrival point: the return routine goes the other way. */
    private fun setPoint(name: String, position: LatLng?, type: String, address: String, placeId: String, saved: Boolean, isStart: Boolean) {
        val lat = position?.latitude ?: 0.0
        val lng = position?.longitude ?: 0.0
        if (isStart) {
            departure.fromName = name; departure.fromType = type; departure.fromAddress = address
            departure.latFromPoint = lat; departure.lngFromPoint = lng
            departure.favPlaceIdOfFrom = placeId; departure.fromIsSavedPlace = saved
            back.toName = name; back.toType = type; back.toAddress = address
            back.latToPoint = lat; back.lngToPoint = lng
            back.favPlaceIdOfTo = placeId; back.toIsSavedPlace = saved
        } else {
            departure.toName = name; departure.toType = type; departure.toAddress = address
            departure.latToPoint = lat; departure.lngToPoint = lng
            departure.favPlaceIdOfTo = placeId; departure.toIsSavedPlace = saved
            back.fromName = name; back.fromType = type; back.fromAddress = address
            back.latFromPoint = lat; back.lngFromPoint = lng
            back.favPlaceIdOfFrom = placeId; back.fromIsSavedPlace = saved
        }
        // New points need new trips.
        departure.routineItineraries = arrayListOf()
        back.routineItineraries = arrayListOf()
    }

    /** The place picker's result (PlacePickerActivity). */
    private fun takePlace(data: Intent, isStart: Boolean) {
        val saved = data.getBooleanExtra("is-saved-place", false)
        val name = data.getStringExtra("location-name") ?: ""
        setPoint(
            name,
            data.getParcelableExtra("location-position"),
            if (saved) "saved_place" else data.getStringExtra("extra-place-type") ?: "",
            data.getStringExtra("extra-place-address") ?: name,
            data.getStringExtra("place-remote-id") ?: "",
            saved,
            isStart
        )
    }

    private fun openPlacePicker(step: RoutineStep, target: EditTarget?) {
        val isStart = step == RoutineStep.START_POINT
        val intent = Intent()
        CityData.instance.config?.let { intent.putExtra("extra-config-ciudad", it) }
        intent.putExtra("extra-place-type", if (isStart) "routine_start_point" else "routine_arrival_point")
        val name = if (isStart) departure.fromName else departure.toName
        if (name.isNotEmpty()) {
            intent.putExtra("extra-place", if (isStart) LatLng(departure.latFromPoint, departure.lngFromPoint) else LatLng(departure.latToPoint, departure.lngToPoint))
            intent.putExtra("is-saved-place", if (isStart) departure.fromIsSavedPlace else departure.toIsSavedPlace)
            intent.putExtra("location-name", name)
        }
        emit(State.e(target, if (isStart) STEP_START_POINT else STEP_ARRIVAL_POINT, intent))
    }

    private fun hoursAndMinutes(time: String, default: Int): Pair<Int, Int> {
        val parts = time.split(":")
        return Pair(parts.getOrNull(0)?.trim()?.toIntOrNull() ?: default, parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0)
    }

    private fun daysAndTimesIntent(): Intent {
        val calendar = departure.routineCalendar
        val (arriveHours, arriveMinutes) = hoursAndMinutes(departure.time, 8)
        val (exitHours, exitMinutes) = hoursAndMinutes(back.time, 17)
        return Intent()
            .putExtra("location-name", departure.toName.ifEmpty { context.getString(R.string.work) })
            .putExtra("selected-days", booleanArrayOf(calendar.monday, calendar.tuesday, calendar.wednesday, calendar.thursday, calendar.friday, calendar.saturday, calendar.sunday))
            .putExtra("arrive-hours", arriveHours)
            .putExtra("arrive-minutes", arriveMinutes)
            .putExtra("exit-hours", exitHours)
            .putExtra("exit-minutes", exitMinutes)
    }

    /** The trips picker for the departure ([toArrival]: start point to arrival point) or the return. */
    private fun tripsIntent(toArrival: Boolean): Intent {
        val routine = if (toArrival) departure else back
        val (hours, minutes) = hoursAndMinutes(routine.time, if (toArrival) 8 else 17)
        val time = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hours)
            set(Calendar.MINUTE, minutes)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return Intent()
            .putExtra("start_location", LatLng(routine.latFromPoint, routine.lngFromPoint))
            .putExtra("end_location", LatLng(routine.latToPoint, routine.lngToPoint))
            .putExtra("end_name", routine.toName)
            .putExtra("set-trip-to-arrival-point", toArrival)
            .putExtra("selected-trips", ArrayList(routine.routineItineraries))
            .putExtra("extra-arrive-at", routine.arriveBy)
            .putExtra("time", time.timeInMillis.toString())
    }

    /** The days-and-times picker's or the trips picker's result. */
    private fun takePicked(data: Intent?) {
        if (data == null) return
        if (data.hasExtra("selected-days")) {
            val days = data.getSerializableExtra("selected-days") as? BooleanArray ?: return
            departure.routineCalendar.setDays(days)
            back.routineCalendar.setDays(days)
            departure.time = "%d:%02d".format(data.getIntExtra("arrive-hours", 8), data.getIntExtra("arrive-minutes", 0))
            departure.arriveBy = true
            back.time = "%d:%02d".format(data.getIntExtra("exit-hours", 17), data.getIntExtra("exit-minutes", 0))
            back.arriveBy = false
            return
        }
        if (!data.hasExtra("selected-trips")) return
        val toArrival = data.getBooleanExtra("set-trip-to-arrival-point", false)
        val routine = if (toArrival) departure else back
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val trips = data.getSerializableExtra("selected-trips") as? ArrayList<ArrayList<ItinerarySteps>>
        if (trips.isNullOrEmpty()) {
            emit(State.g(routine.toName))
            return
        }
        routine.routineItineraries = ArrayList(trips)
        // The return trips are the wizard's last step.
        if (!toArrival) showSummary()
    }

    /** Saves both routines for the user and the city, then arms their alarms. */
    private fun save() {
        val config = CityData.instance.config
        if (config == null) {
            emit(State.i)
            return
        }
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null || (user.isAnonymous && FirebaseRemoteConfig.getInstance().getLong("ex_routines_login") >= 1)) {
            saveAfterLogin = true
            emit(State.j)
            return
        }
        emit(State.h)
        val routines = arrayListOf(departure, back)
        routines.forEachIndexed { index, routine ->
            routine.cityId = config.cityId
            if (routine.id == 0) routine.id = index + 1
            routine.routineCalendar.setArray()
        }
        val json = Json { encodeDefaults = true }
        val collection = FirebaseFirestore.getInstance().collection("users/" + user.uid + "/routines")
        val writes = routines.mapIndexed { index, routine ->
            collection.document("${config.cityId}_$index").set(
                hashMapOf<String, Any>(
                    "city_id" to config.cityId,
                    "position" to index,
                    "routine" to json.encodeToString(Routine.serializer(), routine)
                )
            )
        }
        Tasks.whenAll(writes).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                emit(State.o)
                return@addOnCompleteListener
            }
            UalabeeUser.getInstance().routines = routines
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("user-has-routines", true).apply()
            z(routines, context)
            y(context, notificationsEnabled(context))
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!power.isIgnoringBatteryOptimizations(context.packageName)) emit(State.a)
            emit(State.b)
        }
    }



    companion object {
        /** The wizard's steps, as RoutinesSetupActivity counts them (2 is the intro page after the points). */
        private const val STEP_START_POINT = 0
        private const val STEP_ARRIVAL_POINT = 1
        private const val STEP_DAYS_AND_TIMES = 3
        private const val STEP_DEPARTURE_TRIPS = 4
        private const val STEP_RETURN_TRIPS = 5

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

        /**
         * "Don't remind again" of a routine notification: with [off] the routine notifications are
         * switched off (the setting and the alarms), otherwise on again.
         */
        @JvmStatic
        fun k(context: Context, off: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_routine_notif_enable), !off).apply()
            y(context, !off)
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
            // UalabeeUser reads them back with Gson, which can't rebuild kotlinx JsonElement fields
            // (a stop's timetable); the matching doesn't need them, so they are left out.
            val gson = GsonBuilder().addSerializationExclusionStrategy(object : ExclusionStrategy {
                override fun shouldSkipField(field: FieldAttributes): Boolean =
                    JsonElement::class.java.isAssignableFrom(field.declaredClass)

                override fun shouldSkipClass(clazz: Class<*>): Boolean = false
            }).create()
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
