/*
 * Handles taps on routine notification actions, split by the type extra. The decline path takes
 * the city from the intent or from C.I and builds a bundle with C.G. It records the source under
 * from, passes the bundle to l0.O0 as routine_not_remember_again and cancels notification 1004.
 * Every other type starts a trip: it sets startTripMode on the first two routines and starts
 * TripCompanionService when a city is supplied. It shows the routine result when background
 * tracking applies, and finally passes the routine-notification preference and both routines to
 * l.l.
 */
package com.fenrevo.fenrevo.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.fenrevo.fenrevo.objects.UalabeeUser
import com.fenrevo.fenrevo.services.RoutineService
import com.fenrevo.fenrevo.services.TripCompanionService
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.l0
import com.microsoft.clarity.e5.l
import pe.treep.app.R

class NotificationActionClickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        if (intent?.getStringExtra("type") ==
                "routines_notif_action_click") {

            val provided_city = intent.getParcelableExtra("extra-config-ciudad") as ConfigCiudad?
            val ciudad = provided_city ?: C.I(context)

            val bundle = C.G(ciudad)

            val from = intent.getStringExtra("from")

            // The arrival-time source calls l.k with true. Any other source instead switches off
            // the suggest-start-trip preference, which the dismiss receiver reads before
            // scheduling its alarm.
            if (from == "arrival_time_notification") {
                bundle.putString("from", "arrival_time_notification")
                l.k(context, true)
            } else {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                prefs?.edit()?.putBoolean(context.getString(R.string.pref_key_suggest_start_trip_notif_enable), false)?.apply()
                bundle.putString("from", "suggest_start_trip_mode_notification")
            }

            l0.O0(context, "routine_not_remember_again", bundle)

            // cancelar notificación
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The trip branch below cancels this same id, but only when it shows the routine
            // result.
            notificationManager.cancel(1004)

        } else { // comenzar viaje desde la notificación de rutina

            // A null intent leaves this null; the == true checks below turn that into false, while
            // startTrip receives the nullable value as is.
            val enableBackgroundTracking = intent?.getBooleanExtra("enable_background_tracking", false)

            // Indexes 0 and 1 are read with no size check, so at least two routines must be
            // loaded; further down, 0 is used as morning and 1 as night.
            UalabeeUser.getInstance().routines.get(0).startTripMode = enableBackgroundTracking == true
            UalabeeUser.getInstance().routines.get(1).startTripMode = enableBackgroundTracking == true

            // The key differs from the decline branch (config_ciudad, not extra-config-ciudad).
            // With no city the trip is not started, but the rest still runs.
            val provided_city = intent?.getParcelableExtra("config_ciudad") as ConfigCiudad?
            if (provided_city != null) {
                TripCompanionService.startTrip(context, provided_city, enableBackgroundTracking, "routineNotification")
            }

            val isBackgroundTrackingEnabled = FirebaseRemoteConfig.getInstance().getBoolean("background_tracking_enabled")

            val result = intent?.getParcelableExtra<CommonResult>("common_result")

            // Both the first routine's flag and the remote background_tracking_enabled switch must
            // be true; the result passed on may be null.
            if(UalabeeUser.getInstance().routines[0].startTripMode && isBackgroundTrackingEnabled) {
                val backgroundNotification = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                backgroundNotification.cancel(1004)
                RoutineService.showRoutineResult(result, context)
            }


            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing key reads as false here, whereas the boot receiver treats a missing key as
            // enabled.
            val hasUpdatedPreferenceRoutineNotifEnabled = prefs.getBoolean(context.getString(R.string.pref_key_routine_notif_enable), false)
            val morningRoutine = UalabeeUser.getInstance().routines[0]
            val nightRoutine = UalabeeUser.getInstance().routines[1]
            l.l(
                    hasUpdatedPreferenceRoutineNotifEnabled,
                    morningRoutine,
                    nightRoutine,
                    false,
                    context,
                    false)
        }
    }
}
