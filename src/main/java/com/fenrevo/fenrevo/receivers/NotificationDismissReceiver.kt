/*
 * Handles notification dismissals, chosen by the type extra. Most types only pass an event name
 * and the intent extras to l0.O0. A routine dismissal from the arrival-time notification also
 * schedules a RoutineAlarmReceiver broadcast at the parsed arrival time through C.g0, provided the
 * suggest-start-trip preference is on. NPS and PMF survey dismissals also reset their
 * last-requested values in shared preferences, and the PMF case additionally schedules alarm 4. A
 * missing or unknown type does nothing.
 */
package com.fenrevo.fenrevo.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.preference.PreferenceManager
import com.fenrevo.fenrevo.objects.ConfigCiudad
import com.microsoft.clarity.d5.C
import com.microsoft.clarity.d5.O
import com.microsoft.clarity.d5.l0
import pe.treep.app.R
import java.text.ParseException

class NotificationDismissReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val notificationId = intent.getStringExtra("notification_id")
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val activeNotification = intent.getStringExtra("type")

        if (activeNotification != null) {

            // The subjectless when tests each string in order; a type that matches no branch is
            // ignored.
            when {
                activeNotification == "welcome_notif_dismiss" -> // se borró las notificaciones de bienvenida
                    l0.O0(context, "welcome_notification_dismissed", intent.extras)
                activeNotification == "occupancy_survey_notif_dismiss" ->
                    l0.O0(context, "occupancy_survey_notification_dismissed", intent.extras)
                activeNotification == "satisfaction_survey_notif_dismiss" -> // se borró las notificaciones de preguntas de satisfacción
                    l0.O0(context, "quality_survey_notification_dismissed", intent.extras)
                activeNotification == "data_collection_dismiss" ->
                    l0.O0(context, "data_col_notification_dismissed", intent.extras)

                activeNotification == "routines_notif_dismiss" -> {
                    // The city comes from extra-config-ciudad, or from C.I when that extra is
                    // absent, as in the action-click receiver.
                    val provided_city = intent?.getParcelableExtra("extra-config-ciudad") as ConfigCiudad?
                    val ciudad = provided_city ?: C.I(context)

                    val from = intent.getStringExtra("from")
                    val bundle = C.G(ciudad)
                    // from is copied even when null, so the bundle's from entry may be null.
                    bundle.putString("from", from)

                    l0.O0(context, "routine_notification_dismiss", bundle)

                    if (from == "arrival_time_notification") {
                        // Defaults to true, so the alarm is scheduled unless the preference was
                        // written as false, as the action-click receiver does when the user
                        // declines.
                        val enabled = prefs.getBoolean(context.getString(R.string.pref_key_suggest_start_trip_notif_enable), true)

                        if(enabled) {
                            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            // The PendingIntent replaces the extras of any earlier one; on API 30
                            // and above it is also immutable.
                            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                            val alarmIntent = Intent(context, RoutineAlarmReceiver::class.java) // a broadcast receiver for alarm, this is triggered.
                            alarmIntent.setPackage(context.packageName)
                            alarmIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            // The itineraries list and alarm_type (-1 when absent) are forwarded
                            // from the dismissed notification's intent to RoutineAlarmReceiver.
                            alarmIntent.putExtra("type", 5)
                            alarmIntent.putParcelableArrayListExtra("itineraries", intent.getParcelableArrayListExtra("itineraries"))
                            alarmIntent.putExtra("alarm_type", intent.getIntExtra("alarm_type", -1))
                            // Request code 5 identifies this PendingIntent, so repeated dismissals
                            // reuse it rather than creating another.
                            val alarmSuggestTrip = PendingIntent.getBroadcast(context, 5, alarmIntent, flags)

                            val arrivalTime = intent.getStringExtra("arrival_time")
                            if (arrivalTime != null) {
                                try {
                                    // A string the formatter rejects throws ParseException, which
                                    // is caught and printed, so nothing is scheduled.
                                    val arrivalTimeDate = O.q().parse(arrivalTime)
                                    arrivalTimeDate?.let{
                                        // it.time is the parsed arrival time in epoch
                                        // milliseconds, handed to C.g0 together with the
                                        // PendingIntent.
                                        C.g0(context, it.time, alarmSuggestTrip)
                                        System.out.println("Ualabee routines: alarma del dismiss programada " + arrivalTimeDate.toString())
                                    }
                                } catch (e: ParseException) {
                                    e.printStackTrace()
                                }
                            } else {
                                System.out.println("Ualabee routines: arrival time es null")
                            }

                        }
                    }
                }

                activeNotification == "dismiss" -> {

                    // Added before extras are read, so the bundle sent with the event carries
                    // device_timestamp.
                    intent.putExtra("device_timestamp", System.currentTimeMillis())
                    l0.O0(context, "notification_message_dismissed", intent.extras)
                }
                activeNotification == "nps_dismiss" -> { // se borró notificación para calificación
                    l0.O0(context, "nps_notification_dismissed", intent.extras)
                    // The two preference writes are applied as separate edits rather than in one
                    // commit.
                    prefs.edit().putLong("nps_last_requested_at", -1L).apply()
                    prefs.edit().putBoolean("nps_notification_dismissed", true).apply()
                }
                activeNotification == "pmf_survey_dismiss" -> {
                    l0.O0(context, "pmf_survey_notification_dismissed", intent.extras)
                    prefs.edit().putLong("pmf_survey_last_requested_at", -1L).apply()
                    // After pmf_survey_last_requested_at is reset to -1, a new
                    // AlarmManagerBroadcastReceiver is created only to call scheduleAlarm with 4.
                    AlarmManagerBroadcastReceiver().scheduleAlarm(context, 4)
                }
            }

        }

    }

}
