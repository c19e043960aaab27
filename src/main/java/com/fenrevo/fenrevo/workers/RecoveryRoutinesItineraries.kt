/*
 * A WorkManager worker that clears the routines preferences, reloads the user's routines, and,
 * when an alarm type was supplied, reschedules an itinerary alarm. It blocks until routine loading
 * finishes, then takes the first step of every itinerary in the first two routines. It asks for a
 * retry while either routine is missing and gives up after repeated attempts.
 */
package com.fenrevo.fenrevo.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.microsoft.clarity.d5.C
import com.fenrevo.fenrevo.objects.CityData
import com.fenrevo.fenrevo.objects.ItinerarySteps
import com.fenrevo.fenrevo.objects.Routine
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.receivers.RoutineAlarmReceiver
import pe.treep.app.R

class RecoveryRoutinesItineraries(val context: Context, params: WorkerParameters) : Worker(context, params) {
    var firstRoutineItineraries: ArrayList<ItinerarySteps>? = null
    var secondRoutineItineraries: ArrayList<ItinerarySteps>? = null

    override fun doWork(): Result {
        println("Ualabee routines: runAttemptCount $runAttemptCount")
        // runAttemptCount starts at 0, so counts 0 through 10 run normally and the run with count
        // 11 fails without doing any work.
        if (runAttemptCount > 10) {
            return Result.failure()
        }

        val recoverId = inputData.getInt("alarm_type", -1)
        // Falls back to 600000 ms (ten minutes) after the current time when the input has no time.
        val delayMillis = inputData.getLong("alarm_time_in_millis", System.currentTimeMillis() + 600000)
        // A null result ends the run as a success, so the worker is not retried.
        val city = C.Companion.I(context) ?: return Result.success()

        val sharedPref = context.getSharedPreferences(context.getString(R.string.routines_preferences), Context.MODE_PRIVATE)
        // This wipes every key in that preferences file before the reload.
        sharedPref.edit().clear().apply()

        CityData.instance.config = city

        UalabeeUser.loadRoutines(context)
        // Block until the routines have finished loading
        Tasks.await(C.d.getTask().addOnCompleteListener { onLoadRoutinesComplete(it) })

        // Itineraries with no steps are dropped. The list is null when index 0 is absent or is not
        // a Routine.
        firstRoutineItineraries = (UalabeeUser.getInstance().routines.getOrNull(0) as? Routine)?.routineItineraries?.mapNotNull { it.getOrNull(0) }?.let { ArrayList(it) }
        secondRoutineItineraries = (UalabeeUser.getInstance().routines.getOrNull(1) as? Routine)?.routineItineraries?.mapNotNull { it.getOrNull(0) }?.let { ArrayList(it) }

        // Empty lists still count as success. Only null triggers a retry.
        return if (firstRoutineItineraries == null || secondRoutineItineraries == null) {
            println("Ualabee routines: arrays equals to null")
            Result.retry()
        } else {
            // -1 is the default for a missing alarm_type, so without that input nothing is
            // rescheduled.
            if (recoverId != -1) {
                println("Ualabee routines: setShowArrivalTimeAlarm")
                RoutineAlarmReceiver.scheduleItineraryAlarm(context, firstRoutineItineraries!!, secondRoutineItineraries!!, recoverId, delayMillis)
            }
            Result.success()
        }
    }

    companion object {
        /**
         * This only logs. The task's outcome is not inspected.
         */
        fun onLoadRoutinesComplete(it: Task<*>) {
            println("Ualabee routines: load routines complete")
        }
    }
}
