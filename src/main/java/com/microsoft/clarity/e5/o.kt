package com.microsoft.clarity.e5

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.Leg
import com.fenrevo.fenrevo.objects.SearchResult
import com.fenrevo.fenrevo.tasks.TripPlanner
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.microsoft.clarity.O4.f
import com.microsoft.clarity.O4.g
import com.microsoft.clarity.X4.d as Event
import com.microsoft.clarity.g5.d as State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import java.lang.ref.WeakReference

/**
 * View model of the routine trips picker: finds the trips between the routine's two points,
 * keeps the ones the user ticks (at most [MAX_TRIPS]) and returns them as itineraries (the lines
 * each trip rides). While the screen is shown the map turns with the phone's heading.
 */
class o(application: Application) : AndroidViewModel(application), f {

    /** The screen's events go in here (the screen sends them from its coroutines). */
    inner class Events {
        suspend fun t(event: Event) = handle(event)
    }

    private val events = Events()

    /** Replays the latest state and, unlike a StateFlow, sends a repeated state again. */
    private val state = MutableSharedFlow<State>(replay = 1).apply { tryEmit(State.e) }
    private var trips = ArrayList<SearchResult>()
    private val selected = ArrayList<ArrayList<ItinerarySteps>>()
    private var compass: SensorEventListener? = null

    override fun b(): Flow<g> = state

    fun a(): Events = events

    /** The itineraries of the ticked trips. */
    fun f(): ArrayList<ArrayList<ItinerarySteps>> = ArrayList(selected)

    private fun handle(event: Event) {
        when (event) {
            is Event.c -> findTrips(event)
            is Event.d_2 -> {
                selected.clear()
                @Suppress("UNCHECKED_CAST")
                selected.addAll(event.a() as List<ArrayList<ItinerarySteps>>)
            }
            is Event.e -> toggle(event.a())
            Event.a -> state.tryEmit(if (selected.isEmpty()) State.h else State.c)
            is Event.b -> startCompass(event.a(), event.b())
            is Event.f -> stopCompass(event.a())
        }
    }

    private fun findTrips(event: Event.c) {
        val from = event.a() ?: return
        val to = event.b() ?: return
        val config = CityData.instance.config ?: return
        state.tryEmit(State.e)
        val transportTypes = ArrayList(config.transportTypes.filter { !it.thirdPartySearch })
        TripPlanner.findTrips(
            getApplication(), 1000, from, to, transportTypes, true, 0, "-1f", config.cityId, -1f,
            null, null, event.c().toDoubleOrNull() ?: -1.0, event.d(), "RoutinesTripsPicker"
        ).addOnCompleteListener { task ->
            val found: ArrayList<CommonResult>? =
                if (task.isSuccessful) task.result?.getParcelableArrayList("from_to_routes") else null
            if (found.isNullOrEmpty()) {
                state.tryEmit(State.f)
                return@addOnCompleteListener
            }
            trips = ArrayList(found)
            for (trip in trips) trip.selectedByUser = selected.contains(itinerary(trip))
            state.tryEmit(State.g(trips, trips.firstOrNull { it.selectedByUser } as CommonResult?))
        }
    }

    private fun toggle(trip: SearchResult) {
        val itinerary = itinerary(trip)
        if (selected.contains(itinerary)) {
            selected.remove(itinerary)
            trip.selectedByUser = false
            state.tryEmit(State.a)
            return
        }
        if (selected.size >= MAX_TRIPS) {
            trip.selectedByUser = false
            state.tryEmit(State.d_2)
            return
        }
        selected.add(itinerary)
        trip.selectedByUser = true
        state.tryEmit(State.b(trip as? CommonResult))
    }

    private fun startCompass(sensorManager: SensorManager, googleMap: GoogleMap?) {
        stopCompass(sensorManager)
        val map = WeakReference(googleMap ?: return)
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        val listener = object : SensorEventListener {
            private val rotation = FloatArray(9)
            private val orientation = FloatArray(3)
            override fun onSensorChanged(event: SensorEvent) {
                val target = map.get() ?: return
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                SensorManager.getOrientation(rotation, orientation)
                val bearing = Math.toDegrees(orientation[0].toDouble()).toFloat()
                val camera = target.cameraPosition
                target.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder(camera).bearing(bearing).build()))
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        compass = listener
    }

    private fun stopCompass(sensorManager: SensorManager) {
        compass?.let { sensorManager.unregisterListener(it) }
        compass = null
    }

    companion object {
        private const val MAX_TRIPS = 3

        private fun transitLegs(result: SearchResult): List<Leg> = result.secondaryLegs.filter { it.mode != "WALK" }

        /**
         * The itinerary of a trip: one step per line it rides, in order, with the stops where it
         * is boarded and left and the trip itself (what the routine's summary and alarms show).
         */
        private fun itinerary(result: SearchResult): ArrayList<ItinerarySteps> =
            ArrayList(transitLegs(result).mapIndexed { index, leg ->
                ItinerarySteps(leg.routeId, leg.shapeId, leg.from.stopId, leg.to.stopId, index, result as? CommonResult)
            })

        /**
         * For each routine itinerary, in order, the trip among [results] that rides its lines
         * (the one matching most of its steps) as "search_results_filtered".
         */
        @JvmStatic
        fun i(itineraries: ArrayList<ArrayList<ItinerarySteps>>, results: ArrayList<CommonResult>): Bundle {
            val filtered = ArrayList<CommonResult>()
            for (itinerary in itineraries) {
                val best = results.maxByOrNull { result ->
                    val legs = transitLegs(result)
                    itinerary.count { step ->
                        val leg = legs.getOrNull(step.index)
                        leg != null && leg.routeId == step.routeId && leg.shapeId == step.shapeId
                    }
                } ?: continue
                filtered.add(best)
            }
            val bundle = Bundle()
            bundle.putParcelableArrayList("search_results_filtered", filtered)
            return bundle
        }
    }
}
