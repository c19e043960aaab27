/*
 * Handles two broadcast actions: a geofence trigger and the cancel action fired when the arrival
 * notification is dismissed. A trigger without an error holds a short wake lock, launches
 * GeofenceActivity and posts notification id 10, using a sound URI read from preferences. The
 * cancel action and the GEOFENCE_NOT_AVAILABLE error both send the local broadcast
 * "miatobus-action-avisar-geofence-disable", write true to "key-preference-geofence-activo" and
 * remove notification 10. showArrivalNotification reads the context field, which is only assigned
 * in onReceive, so it must run after onReceive.
 */
package com.fenrevo.fenrevo.receivers;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.fenrevo.fenrevo.activities.GeofenceActivity;
import com.fenrevo.fenrevo.activities.MapsActivity;

import pe.treep.app.R;

public class GeofenceReceiver extends BroadcastReceiver {
    /**
     * Reassigned at the start of every onReceive; showArrivalNotification relies on it.
     */
    public Context context;
    /**
     * Android reads the first value as a delay, then alternates vibrate and pause. This gives four
     * 500 ms buzzes, each followed by a 1000 ms pause, after a 1000 ms wait: 7000 ms in total.
     */
    public final long[] vibratePattern = {1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};

    /**
     * Id 10 matches the id posted in showArrivalNotification and cancelled in onReceive, so all
     * three must change together.
     */
    public final void cancelArrivalNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
    }

    @SuppressLint("ApplySharedPref")
    public final void showArrivalNotification() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The 3000 ms timeout releases the lock by itself, which is why there is no release call.
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire(3000);

        // Falls back to the system default alarm URI when the preference is unset.
        String alarmPreference = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_key_geofence_ringtone), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());

        int mNotificationId = 10;

        String CHANNEL_ID = "canal_geofence";

        // Playing on STREAM_ALARM makes the volume follow the alarm volume rather than the
        // notification volume.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_miabus_logo_notification)
                .setLights(Color.RED, 500, 500)
                .setVibrate(vibratePattern)
                .setStyle(new NotificationCompat.InboxStyle())
                .setContentTitle("Llegada inminente a destino")
                .setColor(context.getResources().getColor(R.color.colorControlNormal))
                .setSound(Uri.parse(alarmPreference), AudioManager.STREAM_ALARM)
                .setContentText("Despertate, estás llegando a la parada!");

        // The explicit target and the cancel action make a dismissal of the notification run the
        // cancel branch of onReceive.
        Intent geofenceCancelIntent = new Intent(context, GeofenceReceiver.class);
        geofenceCancelIntent.setAction("fenrevo-action-cancelar-geofence");
        geofenceCancelIntent.putExtra("key-is-opened-from-notification-or-deeplink", true);

        PendingIntent geofenceCancelPendingIntent;
        // From API level R the PendingIntent is immutable; below that only FLAG_UPDATE_CURRENT is
        // passed. With request code 0, a later call updates the same pending intent instead of
        // creating another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            geofenceCancelPendingIntent = PendingIntent.getBroadcast(context, 0, geofenceCancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            geofenceCancelPendingIntent = PendingIntent.getBroadcast(context, 0, geofenceCancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        mBuilder.setDeleteIntent(geofenceCancelPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent geofenceActivityIntent = new Intent();
        geofenceActivityIntent.setClass(context, GeofenceActivity.class);
        // NEW_TASK is required because the receiver's context is not an Activity.
        geofenceActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(geofenceActivityIntent);

        Intent landingIntent = new Intent(context, MapsActivity.class);
        landingIntent.setAction(Intent.ACTION_MAIN);
        landingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // These flags bring an existing MapsActivity to the front and reuse its top instance
        // instead of stacking a new one.
        landingIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        landingIntent.putExtra("key-is-opened-from-notification-or-deeplink", true);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pendingIntent = PendingIntent.getActivity(context, 0, landingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, landingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mBuilder.setContentIntent(pendingIntent);

        // Notification channels exist only from API 26. Creating a channel that already exists
        // with the same settings changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Geocerca", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Aviso de cuando bajarse");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(notificationChannel);

            mBuilder.setChannelId(CHANNEL_ID);
        }

        // Posting id 10 again replaces any arrival notification already shown.
        notificationManager.notify(mNotificationId, mBuilder.build());
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        if ((intent != null) && (intent.getAction() != null)) {
            String action = intent.getAction();
            SharedPreferences sharedPreferences;

            // Any other action is ignored.
            switch (action) {
                case "fenrevo-action-cancelar-geofence":
                    Intent cancelGeofenceActionIntent = new Intent("miatobus-action-avisar-geofence-disable");
                    // LocalBroadcastManager only reaches receivers registered with it in this app
                    // process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(cancelGeofenceActionIntent);

                    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("key-preference-geofence-activo", true);
                    // apply writes the value asynchronously; the GEOFENCE_NOT_AVAILABLE branch
                    // writes the same value.
                    editor.apply();

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(10);

                    Toast.makeText(context, context.getResources().getString(R.string.geofence_cancelled), Toast.LENGTH_SHORT).show();
                    break;
                case "miatobus-geofence-trigger-action":
                    GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
                    // A null event fails this test and falls to the else branch, so it shows the
                    // arrival notification like a normal trigger.
                    if (geofencingEvent != null && geofencingEvent.hasError()) {
                        // Only GEOFENCE_NOT_AVAILABLE is handled; other error codes do nothing.
                        if (geofencingEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                            Toast.makeText(context, "Deshabilitaste el GPS, se cancelo la alarma programada", Toast.LENGTH_LONG).show();
                            Intent cancelAlarmaIntent = new Intent();
                            cancelArrivalNotification(context);
                            cancelAlarmaIntent.setAction("miatobus-action-avisar-geofence-disable");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(cancelAlarmaIntent);
                            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                            editor = sharedPreferences.edit();
                            editor.putBoolean("key-preference-geofence-activo", true);
                            editor.apply();
                        }
                    } else {
                        // The transition type is not checked, so any event without an error shows
                        // the notification.
                        showArrivalNotification();
                    }
                    break;
            }
        }
    }
}
