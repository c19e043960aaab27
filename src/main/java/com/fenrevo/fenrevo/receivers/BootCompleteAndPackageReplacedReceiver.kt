/*
 * Reacts to a device boot or an app replacement by rebuilding routine alarms. It stops early
 * unless the routine-notification preference is missing or true and the shared UalabeeUser routine
 * list is still empty. Otherwise it calls RoutineAlarmReceiver.scheduleRecovery and, when C.I
 * yields a city, stores it in CityData and loads the routines. The work then chains through
 * listeners: onRoutinesLoaded waits on C.d.task, and onItinerariesLoaded logs the first
 * itinerary's start time, calls setArray on each routine calendar and passes the routines to l.s.
 */
package com.fenrevo.fenrevo.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.google.android.gms.tasks.Task
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.e5.l
import pe.treep.app.R
import java.util.Date

class BootCompleteAndPackageReplacedReceiver(): BroadcastReceiver() {
    /**
     * Only these two actions do anything; every other broadcast, or a null intent, falls through.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED || intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED) {

            System.out.println("Ualabee routines: telefono reiniciado")

            if (context == null) {
                return
            }

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            // contains is false when the key was never stored, so a device with no saved choice
            // carries on and only a stored false stops the method.
            val hasUpdatedPreferenceRoutineNotifEnabled = prefs.contains(context.getString(R.string.pref_key_routine_notif_enable))

            // seguir solo si la preferencia no existe o está habilitada
            if (hasUpdatedPreferenceRoutineNotifEnabled && !prefs.getBoolean(context.getString(R.string.pref_key_routine_notif_enable), false)) {
                return
            } 

            // seguir solo si no hay rutinas cargadas
            if (!UalabeeUser.getInstance().routines.isEmpty()) {
                // A non-empty routine list in memory ends the method here; only an empty list
                // leads on to recovery and reload.
                return
            }  else {
                System.out.println("Ualabee routines: routines vacio")
            }

            // Called before the city check, so it runs even when C.I gives null and no routines
            // get loaded.
            RoutineAlarmReceiver.scheduleRecovery(null, null, context, null)

            val ciudad = C.I(context)
            if (ciudad != null) {
                // Stored before loadRoutines is called, so CityData holds this city by the time
                // loading starts.
                CityData.instance.config = ciudad
                UalabeeUser.loadRoutines(context).addOnCompleteListener { task ->
                    onRoutinesLoaded(context, task)
                }
            } else {
                System.out.println("Ualabee routines: ciudad es null")
            }

        }
    }

    companion object {

        /**
         * Continues only when the task succeeded and its result is true; a false result skips the
         * whole method.
         */
        private fun onItinerariesLoaded(context: Context, setResultToItinerariesTask: Task<*>) {
            if (setResultToItinerariesTask.isSuccessful && (setResultToItinerariesTask.result as Boolean)) {
                System.out.println("Ualabee routines: itineraries cargados correctamente")
                // Index 0 is read without a size check; onRoutinesLoaded registers this listener
                // only after seeing a non-empty list.
                val routineItineraries = UalabeeUser.getInstance().routines[0].routineItineraries
                // Yields null when either the outer list or the first inner list is empty.
                var itineraryStep = if (routineItineraries.size > 0) ((routineItineraries[0]) as ArrayList<ItinerarySteps>).getOrNull(0) else null
                val itinerariesResult = itineraryStep?.result
                if (itinerariesResult != null) {
                    System.out.println("Ualabee routines: result starttime " + Date(itinerariesResult.startTime!!))
                } else {
                    System.out.println("Ualabee routines: routineItineraries empty or result null")
                }
                for (routine in UalabeeUser.getInstance().routines) {
                    routine.routineCalendar.setArray()
                }
                l.s(UalabeeUser.getInstance().routines, context, true)
            }
        }
        /**
         * Uses the same success-and-true gate as onItinerariesLoaded, and waits on C.d.task only
         * when routines were actually loaded.
         */
        private fun onRoutinesLoaded(context: Context, task: Task<*>) {
            if (task.isSuccessful && (task.result as Boolean)) {
                if (!UalabeeUser.getInstance().routines.isEmpty()) {
                    System.out.println("Ualabee routines: routines NO vacio")
                    // The lambda parameter shadows the outer task, so onItinerariesLoaded receives
                    // the C.d.task outcome, not the routine-loading one.
                    C.d.task.addOnCompleteListener {
                        task -> onItinerariesLoaded(context, task)
                    }
                } else {
                    System.out.println("Ualabee routines: routines vacio")
                }
            }
        }

    }
}
