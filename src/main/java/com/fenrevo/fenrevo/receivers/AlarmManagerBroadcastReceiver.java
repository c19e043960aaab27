/*
 * Schedules and posts six kinds of local notifications, keyed by an integer type from 0 to 5 that
 * means the same thing in all three switches: app review, welcome, NPS, data collection, PMF
 * survey and incentive. scheduleAlarm computes a delay for each type, mostly from Firebase Remote
 * Config values and stored timestamps. It then sets a wake-up alarm whose broadcast comes back to
 * this receiver carrying the type. onReceive resolves a title and text for that type, often
 * localized from Remote Config JSON, and hands them to showNotification, which builds the channel,
 * tap and dismiss intents and posts the notification. The methods share state only through
 * SharedPreferences: showNotification records when the welcome notification appeared and
 * scheduleAlarm reads it to time the review alarm, while scheduleAlarm's review flag later
 * suppresses the incentive notification in onReceive.
 */
package com.fenrevo.fenrevo.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.activities.DataCollectionOptInActivity;
import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.activities.WebViewActivity;
import com.fenrevo.fenrevo.objects.CityData;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.services.UalabeeMessagingService;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.l0;


import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import pe.treep.app.R;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    /**
     * Overwritten with the incoming intent's extras on every onReceive call; getExtras returns
     * null when the intent carries none, so this field can become null after construction.
     */
    public Bundle extras = new Bundle();

    /**
     * Tries the full locale key, then the language-only key, then the fixed "name_es" key; for a
     * pt_BR device that is "name_pt_BR", then "name_pt", then "name_es". If none of the three keys
     * exists, getString throws JSONException, which each caller in this class rethrows as a
     * RuntimeException.
     */
    public static String getLocalizedString(JSONObject notificationPart, String localeKey, String languageKey) throws JSONException {
        if (notificationPart.has(localeKey)) {
            return notificationPart.getString(localeKey);
        } else if (notificationPart.has(languageKey)) {
            return notificationPart.getString(languageKey);
        } else {
            return notificationPart.getString("name_es");
        }
    }

    /**
     * Sets a one-shot alarm that broadcasts back to this receiver with the given type as the
     * "type" extra, after a delay chosen per type below. Types outside 0 to 5 fire after one
     * second, and onReceive does nothing for a type it has no case for. A missing or malformed
     * Remote Config JSON for types 0 and 5 makes this method throw an unchecked exception before
     * any alarm is set.
     */
    public void scheduleAlarm(Context context, int type) {
        long interval, rev_interval;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        intent.putExtra("type", type);
        // FLAG_IMMUTABLE is added only from API 30; FLAG_UPDATE_CURRENT makes a matching existing
        // PendingIntent take this intent's extras.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code is the current time truncated to int, so calls made at different
        // milliseconds normally get distinct PendingIntents; with a shared code the new alarm
        // would replace an earlier pending one instead of being added beside it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, flags);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        switch (type) {
            case 0:
                try {
                    JSONObject notificationData = new JSONObject(FirebaseRemoteConfig.getInstance().getString("app_review_notification_data"));
                    // Base delay for the review notification; getLong throws JSONException when
                    // the key is absent.
                    interval = notificationData.getLong("app_review_notification_delay_ms");

                    // Calculate elapsed time since the last welcome notification was shown
                    long welcomeNotificationShownAt = preferences.getLong("welcome_notification_shown_at", -1);
                    // With the -1 default (welcome never shown) the elapsed time is roughly the
                    // whole epoch time, far above 24 hours, so the remote delay is kept.
                    long elapsedTime = System.currentTimeMillis() - welcomeNotificationShownAt;

                    // Wait at least 24 hours between welcome and review notifications
                    if (elapsedTime < TimeUnit.HOURS.toMillis(24)) {
                        // The remote delay is replaced, not extended: if the welcome notification
                        // appeared 10 hours ago, the alarm fires in 14 hours whatever the remote
                        // value is.
                        interval = TimeUnit.HOURS.toMillis(24) - elapsedTime;
                    }

                    // Set the alarm flag
                    SharedPreferences.Editor editor = preferences.edit();
                    // onReceive checks this flag for type 5 and drops the incentive notification
                    // when it is true.
                    editor.putBoolean("app_review_notification_alarm_set", true);
                    editor.apply();

                } catch (JSONException e) {
                    // A parse failure escapes as an unchecked exception, so no alarm is scheduled
                    // and the flag above stays unwritten.
                    throw new RuntimeException(e);
                }
                break;
            case 1:
                // Remote Config returns 0 for a key with no long value, in which case the alarm is
                // due immediately.
                interval = FirebaseRemoteConfig.getInstance().getLong("welcome_notification_delay_ms");
                break;
            case 2:
                interval = TimeUnit.DAYS.toMillis(1);
                // The install time comes from a separate private preferences file, not the default
                // preferences used elsewhere in this class.
                SharedPreferences sharedPreferences = context.getSharedPreferences("not_backup_preferences", Context.MODE_PRIVATE);
                // The Long.MAX_VALUE default marks the install time as unknown. The branch below
                // is then skipped, so the delay stays 1 day.
                long installedAt = sharedPreferences.getLong("pref-key-installed-at", Long.MAX_VALUE);
                rev_interval = System.currentTimeMillis() - installedAt;

                if (installedAt != Long.MAX_VALUE && rev_interval < TimeUnit.DAYS.toMillis(7)) {
                    // Pushes the alarm out to seven days after install: installed 2 days ago gives
                    // 5 days, while installed 7 or more days ago keeps the 1-day delay.
                    interval = TimeUnit.DAYS.toMillis(7) - (System.currentTimeMillis() - installedAt);
                }
                break;
            case 3:
                // Fixed one-day delay for the data collection prompt.
                interval = TimeUnit.DAYS.toMillis(1);
                break;
            case 4:
                long npsDialogShownAt = preferences.getLong("pref-key-nps-dialog-shown-at", -1);
                // Remaining time until the remote delay has passed since the stored
                // pref-key-nps-dialog-shown-at time: a 3-day delay with that time 1 day ago gives
                // 2 days. With the -1 default the elapsed part is about the whole epoch time, so
                // the result goes negative.
                interval = FirebaseRemoteConfig.getInstance().getLong("pmf_survey_notification_delay_ms") - (System.currentTimeMillis() - npsDialogShownAt);

                // A negative remainder (delay already passed, or no timestamp) becomes five
                // minutes; an exact zero is left as is and fires at once.
                if(interval < 0) interval = 5 * 60 * 1000;
                break;
            case 5:
                try {
                    JSONObject notificationData = new JSONObject(FirebaseRemoteConfig.getInstance().getString("incentive_notification_data"));
                    // Fixed remote delay for the incentive notification; unlike type 0 it is not
                    // adjusted by any stored timestamp.
                    interval = notificationData.getLong("incentive_notification_delay_ms");
                    // Set the alarm flag
                    SharedPreferences.Editor editor = preferences.edit();
                    // Written only after the delay parsed, so a JSON failure leaves this flag
                    // unset.
                    editor.putBoolean("incentive_notification_alarm_set", true);
                    editor.apply();

                } catch (JSONException e) {
                    throw new RuntimeException("Error processing notification JSON", e);
                }
                break;
            default:
                // Unknown types fire after one second.
                interval = 1000;
        }

        // The trigger is wall-clock time and wakes the device when due; since API 19 set() is
        // inexact, so delivery can come later than this time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
    }

    /**
     * Builds and posts the notification for one type; the title and description parameters are
     * applied to every type in the shared block after the switch. Types 0, 2, 3 and 4 check a
     * stored timestamp, return if it is positive, and otherwise store the current time before
     * building anything. Each case fills builder, and on API 26+ channel and attr; the shared
     * block registers the channel and posts under id type + 1000, so a type with no case leaves
     * builder null and nothing is shown.
     */
    public final void showNotification(Context context, String title, String description, int type){
        NotificationChannel channel = null;
        NotificationCompat.Builder builder = null;
        AudioAttributes attr = null;
        NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int flags;

        switch (type) {
            case 0:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                String pref_name_review = FirebaseRemoteConfig.getInstance().getString("pref_name_review_time");
                // The preference key itself comes from Remote Config, so this guard is tied to
                // whatever key name is configured; a positive stored time means the review prompt
                // was already requested.
                if (preferences.getLong(pref_name_review, -1L) > 0) return;

                Bundle bundle = new Bundle();
                bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                bundle.putString("os", "android");
                if (UalabeeUser.getInstance().getLocation() != null) {
                    bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                }
                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                bundle.putString("user_gender", UalabeeUser.getInstance().getGender());

                l0.O0(context, "asked_for_review", bundle);
                // Stored before the notification is built, so the guard above blocks every further
                // type 0 call even if posting does not complete.
                preferences.edit().putLong(pref_name_review, System.currentTimeMillis()).apply();

                // The builder and the channel created below use the same misc channel id string,
                // which is how the posted notification lands in that channel on API 26+.
                builder = new NotificationCompat.Builder(context, context.getString(R.string.notif_channel_misc_id));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    com.microsoft.clarity.Z4.f.a();
                    channel = new NotificationChannel(context.getString(R.string.notif_channel_misc_id), context.getString(R.string.notif_channel_misc_name), NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription(context.getString(R.string.notif_channel_misc_desc));

                    // attr must be non-null for the shared block to register the channel, and it
                    // is set only inside this API check.
                    attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                }

                flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

                Intent notificationIntent = new Intent(context, MapsActivity.class);
                notificationIntent.putExtra("feedback", true);

                // CLEAR_TOP with SINGLE_TOP lets an existing MapsActivity at the top receive this
                // intent instead of a new instance being stacked above it.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                notificationIntent.putExtra("key-is-opened-from-notification-or-deeplink", true);

                // The request code equals the type (0), keeping this tap intent apart from the
                // type 2 MapsActivity intent, which uses code 2.
                PendingIntent contentIntent = PendingIntent.getActivity(context, type, notificationIntent, flags);

                builder.setContentIntent(contentIntent);

                Intent intent = new Intent(context, NotificationDismissReceiver.class);
                intent.putExtra("type", "app_review_dismiss");
                // Dismiss broadcasts use request code type + 1000 (1000 here), the same number as
                // the notification id.
                PendingIntent deleteIntent = PendingIntent.getBroadcast(context, type + 1000, intent, flags);
                builder.setDeleteIntent(deleteIntent);
                preferences.edit().putBoolean("app_review_notification_shown", true).apply();
                break;
            case 1:
                // Welcome notifications use the alerts channel with event audio usage, rather than
                // the misc channel used by types 0, 2, 3 and 4.
                builder = new NotificationCompat.Builder(context, context.getString(R.string.alerts_channel_id));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel = new NotificationChannel(context.getString(R.string.alerts_channel_id),
                            context.getString(R.string.alerts),
                            NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription(context.getString(R.string.alerts_channel_desc));

                    attr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                }

                // The LED blinks 500 ms on and 500 ms off; the big-text style is set again with
                // the same text in the shared block.
                builder.setLights(context.getResources().getColor(R.color.colorPrimary), 500, 500)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .setBigContentTitle(title)
                                .bigText(description));
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("user_id", UalabeeUser.getInstance().getUserId());
                    bundle1.putString("os", "android");
                    if (UalabeeUser.getInstance().getLocation() != null) {
                        bundle1.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                        bundle1.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                    }
                    bundle1.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                    bundle1.putString("user_gender", UalabeeUser.getInstance().getGender());

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    // An empty stored city config yields city_id "-1"; otherwise the stored JSON
                    // is parsed with Gson into a ConfigCiudad and its city id is used. A Gson
                    // parse error here is not caught and ends the call without posting.
                    String lastCityConfigJson = prefs.getString("last-city-config-v1", "");
                    if (lastCityConfigJson == null || lastCityConfigJson.equals("")) {
                        bundle1.putString("city_id", Integer.toString(-1));
                    } else {
                        ConfigCiudad lastCityConfig = new Gson().fromJson(lastCityConfigJson, CitiesKt.cityConfigType);
                        bundle1.putString("city_id", Integer.toString(lastCityConfig.getCityId()));
                    }

                    Intent intent1 = new Intent(context, NotificationDismissReceiver.class);
                    intent1.putExtras(bundle1);
                    intent1.putExtra("type", "welcome_notif_dismiss");
                    intent1.putExtra("key-is-opened-from-notification-or-deeplink", true);
                    flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

                    // Request code 1 is not used by the other delete intents, so FLAG_UPDATE_CURRENT
                    // only replaces the extras of an earlier welcome dismiss intent.
                    PendingIntent deleteIntent1 = PendingIntent.getBroadcast(context, 1, intent1, flags);
                    builder.setDeleteIntent(deleteIntent1);

                    // From here bundle1 describes the tap action: a click type, the remote URL
                    // only when it is non-empty, and the notification kind, all handed to
                    // buildPendingIntent below.
                    bundle1.putString("type", "welcome_notif_click");
                    if (!FirebaseRemoteConfig.getInstance().getString("welcome_notif_url").isEmpty()) {
                        bundle1.putString("url", FirebaseRemoteConfig.getInstance().getString("welcome_notif_url"));
                    }
                    bundle1.putString("notification_type", "welcome_notification");

                    // Builds the tap action with the messaging service helper, passing the same
                    // flags as the dismiss intent.
                    PendingIntent pendingIntent =
                            UalabeeMessagingService.buildPendingIntent(
                                    "null",
                                    0L,
                                    bundle1.containsKey("city_id") && bundle1.getString("city_id") != null ? bundle1.getString("city_id") : "-1",
                                    flags,
                                    context,
                                    bundle1
                            );
                    builder.setContentIntent(pendingIntent);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Unlike types 0, 2 and 3, the welcome case has no stored-time guard, so every
                // type 1 call posts again and refreshes this time, which scheduleAlarm type 0
                // reads to time the review alarm.
                sp.edit().putLong("welcome_notification_shown_at", System.currentTimeMillis()).apply();

                break;
            case 2:
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                long npsRequestLastTime = sharedPreferences.getLong("nps_last_requested_at", -1L);
                // Once nps_last_requested_at holds a positive time, later NPS calls return before
                // posting.
                if (npsRequestLastTime > 0) return;

                Bundle bundle2 = new Bundle();
                bundle2.putString("user_id", UalabeeUser.getInstance().getUserId());
                bundle2.putString("os", "android");
                if (UalabeeUser.getInstance().getLocation() != null) {
                    bundle2.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    bundle2.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                }
                bundle2.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                bundle2.putString("user_gender", UalabeeUser.getInstance().getGender());

                l0.O0(context, "asked_for_nps", bundle2);
                // Stored before the notification is built, as in type 0.
                sharedPreferences.edit().putLong("nps_last_requested_at", System.currentTimeMillis()).apply();

                builder = new NotificationCompat.Builder(context, context.getString(R.string.notif_channel_misc_id));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    com.microsoft.clarity.Z4.f.a();
                    channel = new NotificationChannel(context.getString(R.string.notif_channel_misc_id), context.getString(R.string.notif_channel_misc_name), NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription(context.getString(R.string.notif_channel_misc_desc));

                    attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                }

                flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                Intent notificationIntent2 = new Intent(context, MapsActivity.class);
                // The tap opens MapsActivity with nps_request set, where type 0 sets feedback
                // instead; both also set the notification-launch extra.
                notificationIntent2.putExtra("nps_request", true);

                notificationIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                notificationIntent2.putExtra("key-is-opened-from-notification-or-deeplink", true);

                PendingIntent contentIntent2 = PendingIntent.getActivity(context, type, notificationIntent2, flags);

                builder.setContentIntent(contentIntent2);

                Intent intent2 = new Intent(context, NotificationDismissReceiver.class);
                // The dismiss intent carries the user fields from bundle2 plus type nps_dismiss.
                intent2.putExtras(bundle2);
                intent2.putExtra("type", "nps_dismiss");
                // Dismiss request code 1002.
                PendingIntent deleteIntent2 = PendingIntent.getBroadcast(context, type + 1000, intent2, flags);
                builder.setDeleteIntent(deleteIntent2);
                sharedPreferences.edit().putBoolean("nps_notification_shown", true).apply();

                break;
            case 3:
                SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(context);
                long npsRequestLastTime2 = prefs2.getLong("data_collection_last_requested_at", -1L);
                // Posts only while data_collection_last_requested_at is absent or not positive;
                // the current time is written to it just before building.
                if (npsRequestLastTime2 > 0) return;

                Bundle bundle3 = new Bundle();
                bundle3.putString("user_id", UalabeeUser.getInstance().getUserId());
                bundle3.putString("os", "android");
                if (UalabeeUser.getInstance().getLocation() != null) {
                    bundle3.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    bundle3.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                }
                bundle3.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                bundle3.putString("user_gender", UalabeeUser.getInstance().getGender());

                l0.O0(context, "asked_for_data_collection", bundle3);
                prefs2.edit().putLong("data_collection_last_requested_at", System.currentTimeMillis()).apply();

                builder = new NotificationCompat.Builder(context, context.getString(R.string.notif_channel_misc_id));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    com.microsoft.clarity.Z4.f.a();
                    channel = new NotificationChannel(context.getString(R.string.notif_channel_misc_id), context.getString(R.string.notif_channel_misc_name), NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription(context.getString(R.string.notif_channel_misc_desc));

                    attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                }

                flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                // The tap opens DataCollectionOptInActivity rather than MapsActivity, with request
                // code 3.
                Intent notificationIntent3 = new Intent(context, DataCollectionOptInActivity.class);
                notificationIntent3.putExtra("data_collection_request", true);

                notificationIntent3.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                );

                notificationIntent3.putExtra("key-is-opened-from-notification-or-deeplink", true);

                PendingIntent contentIntent3 = PendingIntent.getActivity(context, type, notificationIntent3, flags);

                builder.setContentIntent(contentIntent3);

                Intent intent3 = new Intent(context, NotificationDismissReceiver.class);
                intent3.putExtras(bundle3);
                intent3.putExtra("type", "data_collection_dismiss");
                PendingIntent deleteIntent3 = PendingIntent.getBroadcast(context, type + 1000, intent3, flags);
                builder.setDeleteIntent(deleteIntent3);

                // No shown flag is stored for this type, unlike the review and NPS cases.
                break;
            case 4:
                // When this returns null the method ends before the PMF timestamp check, so
                // nothing is stored and a later call can still post.
                ConfigCiudad currentCityConfig = C.Companion.I(context);

                if (currentCityConfig == null) return;

                l0.U();

                // Spaces are removed from the whole remote URL before any query pairs are
                // appended.
                String pmfSurveyUrl = FirebaseRemoteConfig.getInstance().getString("pmf_survey_url").replaceAll(" ", "");
                SharedPreferences pmfPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                String pref_name = FirebaseRemoteConfig.getInstance().getString("pref_name_pmf_survey_time");
                // As with type 0, the key name comes from Remote Config.
                if (pmfPrefs.getLong(pref_name, -1L) > 0) return;

                // pmfBundle is used both for the event call below and as the dismiss intent's
                // extras.
                Bundle pmfBundle = C.Companion.G(CityData.getInstance().getConfig());

                l0.O0(context, "asked_for_pmf", pmfBundle);
                pmfPrefs.edit().putLong(pref_name, System.currentTimeMillis()).apply();

                builder = new NotificationCompat.Builder(context, context.getString(R.string.notif_channel_misc_id));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    com.microsoft.clarity.Z4.f.a();
                    channel = new NotificationChannel(context.getString(R.string.notif_channel_misc_id), context.getString(R.string.notif_channel_misc_name), NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription(context.getString(R.string.notif_channel_misc_desc));

                    attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                }

                flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

                String userCity = currentCityConfig.getCityName();

                // Optional entry ids decide which query pairs are appended; an absent key simply
                // skips its pair.
                String json = FirebaseRemoteConfig.getInstance().getString("pmf_survey_form_entries_id");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("city_entry_id")) {
                        String cityEntryID = jsonObject.getString("city_entry_id");
                        // Only the city name is URL-encoded with UTF-8: "San Juan" becomes
                        // "San+Juan", giving "&<city_entry_id>=San+Juan".
                        userCity = URLEncoder.encode(userCity, "UTF-8");
                        pmfSurveyUrl += "&" + cityEntryID + "=" + userCity;
                    }
                    if (jsonObject.has("ticket_number_entry_id")) {
                        String ticketNumberEntryID = jsonObject.getString("ticket_number_entry_id");
                        // The user id is appended as returned, without encoding.
                        pmfSurveyUrl += "&" + ticketNumberEntryID + "=" + UalabeeUser.getInstance().getUserId();
                    }
                } catch (Exception e) {
                    // On any failure, including bad JSON, the error is logged and reported, and
                    // the URL keeps whatever pairs were appended before it, so the notification is
                    // still posted.
                    e.printStackTrace();
                    Log.e("AlarmManagerBroadcastRe", e.toString(), e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                Intent notificationIntent4 = new Intent(context, WebViewActivity.class);
                notificationIntent4.putExtra("url", pmfSurveyUrl);
                notificationIntent4.putExtra("key-is-opened-from-notification-or-deeplink", true);

                // The URL is empty only when the remote URL was blank and no pair was appended;
                // the tap then opens MapsActivity, and this new intent lacks the url and
                // notification-launch extras set just above.
                if (pmfSurveyUrl.isEmpty()) notificationIntent4 = new Intent(context, MapsActivity.class);

                // open-by is set on whichever intent was chosen.
                notificationIntent4.putExtra("open-by", 1);

                // Request code 0 is used here rather than the type.
                PendingIntent contentIntent4 = PendingIntent.getActivity(context, 0, notificationIntent4, flags);

                builder.setContentIntent(contentIntent4);

                Intent intent4 = new Intent(context, NotificationDismissReceiver.class);
                intent4.putExtras(pmfBundle);
                intent4.putExtra("type", "pmf_survey_dismiss");
                // Dismiss request code 1004, with pmfBundle as extras.
                PendingIntent deleteIntent4 = PendingIntent.getBroadcast(context, type + 1000, intent4, flags);
                builder.setDeleteIntent(deleteIntent4);

                break;
            case 5:
                try {
                    JSONObject notificationData = new JSONObject(FirebaseRemoteConfig.getInstance().getString("incentive_notification_data"));
                    // The URL key is required: a missing key throws before any builder exists, and
                    // the JSONException is rethrown unchecked, so nothing is posted.
                    String incentive_url = notificationData.getString("incentive_notification_url");

                    // Built the same way as the welcome notification, with its own dismiss and
                    // click types.
                    builder = new NotificationCompat.Builder(context, context.getString(R.string.alerts_channel_id));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        channel = new NotificationChannel(context.getString(R.string.alerts_channel_id),
                                context.getString(R.string.alerts),
                                NotificationManager.IMPORTANCE_HIGH);
                        channel.setDescription(context.getString(R.string.alerts_channel_desc));

                        attr = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build();
                    }

                    builder.setLights(context.getResources().getColor(R.color.colorPrimary), 500, 500)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .setBigContentTitle(title)
                                    .bigText(description));
                    Bundle bundle4 = new Bundle();
                    bundle4.putString("user_id", UalabeeUser.getInstance().getUserId());
                    bundle4.putString("os", "android");
                    if (UalabeeUser.getInstance().getLocation() != null) {
                        bundle4.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                        bundle4.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                    }
                    bundle4.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                    bundle4.putString("user_gender", UalabeeUser.getInstance().getGender());

                    SharedPreferences prefs4 = PreferenceManager.getDefaultSharedPreferences(context);

                    String incentiveCityConfigJson = prefs4.getString("last-city-config-v1", "");
                    // An empty stored city config yields city_id "-1", as in the welcome case.
                    if (incentiveCityConfigJson == null || incentiveCityConfigJson.equals("")) {
                        bundle4.putString("city_id", Integer.toString(-1));
                    } else {
                        ConfigCiudad lastCityConfig = new Gson().fromJson(incentiveCityConfigJson, CitiesKt.cityConfigType);
                        bundle4.putString("city_id", Integer.toString(lastCityConfig.getCityId()));
                    }

                    Intent intent5 = new Intent(context, NotificationDismissReceiver.class);
                    intent5.putExtras(bundle4);
                    intent5.putExtra("type", "incentive_notif_dismiss");
                    intent5.putExtra("key-is-opened-from-notification-or-deeplink", true);

                    flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                    // Dismiss request code 1005, while the welcome case uses the fixed code 1.
                    PendingIntent deleteIntent5 = PendingIntent.getBroadcast(context, type + 1000, intent5, flags);
                    builder.setDeleteIntent(deleteIntent5);

                    bundle4.putString("type", "incentive_notif_click");
                    // An empty URL is left out of the tap bundle instead of being passed as an
                    // empty string.
                    if (!incentive_url.isEmpty()) {
                        bundle4.putString("url", incentive_url);
                    }
                    bundle4.putString("notification_type", "incentive_notification");

                    PendingIntent pendingIntent4 =
                            UalabeeMessagingService.buildPendingIntent(
                                    "null",
                                    0L,
                                    bundle4.containsKey("city_id") && bundle4.getString("city_id") != null ? bundle4.getString("city_id") : "-1",
                                    flags,
                                    context,
                                    bundle4
                            );
                    builder.setContentIntent(pendingIntent4);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
        }

        // A channel is registered only when a case built both channel and attr on API 26+. The
        // system keeps the sound, lights and vibration from the first registration of a channel
        // id; later calls with the same id update only fields such as name and description.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null && attr != null){
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attr);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(context.getResources().getColor(R.color.colorPrimary, null));
            notManager.createNotificationChannel(channel);
        }
        // builder stays null for a type with no case, so nothing is posted.
        if (builder != null) {
            builder.setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setAutoCancel(true)
                    .setColorized(true)
                    .setSmallIcon(R.mipmap.ic_stat_uala)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 5)
                    .setVibrate(new long[]{100, 100})
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(title)
                            .bigText(description))
                    .setContentText(description);

            // Id type + 1000 makes a new notification of a type replace the one of that type still
            // showing, and keeps ids distinct across types.
            notManager.notify(type + 1000, builder.build());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing type yields -1, which matches no case and does nothing.
        int type = intent.getIntExtra("type", -1);
        this.extras = intent.getExtras();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        switch (type) {
            case 0:
                try {
                    // Both the title and the desc objects are required; a missing one throws and
                    // is rethrown unchecked, so the notification is skipped.
                    JSONObject notificationData = new JSONObject(FirebaseRemoteConfig.getInstance().getString("app_review_notification_data"));
                    JSONObject titleJson = notificationData.getJSONObject("app_review_notification_title");
                    JSONObject descriptionJson = notificationData.getJSONObject("app_review_notification_desc");

                    Locale locale = Locale.getDefault();
                    String languageCode = locale.getLanguage();
                    String countryCode = locale.getCountry();

                    // For es_AR this gives "name_es_AR" and "name_es"; a locale with no country
                    // gives "name_es_", which will not match, so the language key is tried next.
                    String localeKey = "name_" + languageCode + "_" + countryCode;
                    String languageKey = "name_" + languageCode;

                    String localizedTitle = getLocalizedString(titleJson, localeKey, languageKey);
                    String localizedDescription = getLocalizedString(descriptionJson, localeKey, languageKey);
                    // showNotification applies the review guard itself, so repeated type 0 alarms
                    // post at most once while the stored time stays positive.
                    showNotification(context, localizedTitle, localizedDescription, type);
                } catch (JSONException e) {
                    throw new RuntimeException("Error processing notification JSON", e);
                }
                break;
            case 1:
                // Remote Config returns an empty string for an unset key, so the welcome title and
                // text may be empty.
                String title1 = FirebaseRemoteConfig.getInstance().getString("walkthrough_notification_title");
                String description1 = FirebaseRemoteConfig.getInstance().getString("walkthrough_notification_text");
                // Replaces the whole word Transitly with this build's app_name string; the word
                // boundaries mean "Transitly's" changes but "Transitlyx" does not.
                description1 = Pattern.compile("\\bTransitly\\b").matcher(description1)
                        .replaceAll(context.getString(R.string.app_name));

                showNotification(context, title1, description1, type);
                break;
            case 2:
                try {
                    // Same locale fallback as type 0, using the NPS keys.
                    JSONObject notificationData = new JSONObject(FirebaseRemoteConfig.getInstance().getString("nps_notification_data"));
                    JSONObject titleJson = notificationData.getJSONObject("nps_notification_title");
                    JSONObject descriptionJson = notificationData.getJSONObject("nps_notification_desc");

                    Locale locale = Locale.getDefault();
                    String languageCode = locale.getLanguage();
                    String countryCode = locale.getCountry();

                    String localeKey = "name_" + languageCode + "_" + countryCode;
                    String languageKey = "name_" + languageCode;

                    String localizedTitle = getLocalizedString(titleJson, localeKey, languageKey);
                    String localizedDescription = getLocalizedString(descriptionJson, localeKey, languageKey);

                    showNotification(context, localizedTitle, localizedDescription, type);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                break;
            case 3:
                // Type 3 uses fixed string resources, so it needs no Remote Config value.
                showNotification(context, context.getString(R.string.mobility_data_collection_program), context.getString(R.string.data_collection_opt_in_title), type);
                break;
            case 4:
                l0.U();

                // These resource defaults are kept if the JSON cannot be read.
                String title4 = context.getString(R.string.pmf_notif_default_title);
                String desc4 = context.getString(R.string.pmf_notif_default_desc);

                try {
                    JSONObject jsonObject = new JSONObject(FirebaseRemoteConfig.getInstance().getString("pmf_notification_texts"));
                    // Only the language is used here, trying title_<lang> and then "title"; a
                    // German device tries "title_de".
                    String languageCodeKey = "title_" + Locale.getDefault().getLanguage();
                    if (jsonObject.has(languageCodeKey)) {
                        title4 = jsonObject.getString(languageCodeKey);
                    } else {
                        title4 = jsonObject.getString("title");
                    }
                    languageCodeKey = "desc_" + Locale.getDefault().getLanguage();
                    if (jsonObject.has(languageCodeKey)) {
                        desc4 = jsonObject.getString(languageCodeKey);
                    } else {
                        desc4 = jsonObject.getString("desc");
                    }
                } catch (JSONException e) {
                    // If only the desc lookup fails, the remote title is kept and the default
                    // description is used, since title4 was already assigned.
                    e.printStackTrace();
                    Log.e("AlarmManagerBroadcastRe", e.toString(), e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                showNotification(context, title4, desc4, type);
                break;
            case 5:
                try {
                    // Type 5 is skipped whenever scheduleAlarm has set the review alarm flag for
                    // type 0.
                    if (preferences.getBoolean("app_review_notification_alarm_set", false)) {
                        return;
                    }

                    // Same locale fallback as types 0 and 2, using the incentive keys.
                    JSONObject notificationData = new JSONObject(FirebaseRemoteConfig.getInstance().getString("incentive_notification_data"));
                    JSONObject titleJson = notificationData.getJSONObject("incentive_notification_title");
                    JSONObject descriptionJson = notificationData.getJSONObject("incentive_notification_desc");

                    Locale locale = Locale.getDefault();
                    String languageCode = locale.getLanguage();
                    String countryCode = locale.getCountry();

                    String localeKey = "name_" + languageCode + "_" + countryCode;
                    String languageKey = "name_" + languageCode;

                    String localizedTitle = getLocalizedString(titleJson, localeKey, languageKey);
                    String localizedDescription = getLocalizedString(descriptionJson, localeKey, languageKey);

                    showNotification(context, localizedTitle, localizedDescription, type);
                } catch (JSONException e) {
                    throw new RuntimeException("Error processing notification JSON", e);
                }
                break;
        }
    }
}
