/*
 * Feeds RemoteMessages to UalabeeMessagingService and calls the alarm, dismiss and action
 * receivers directly. It then checks the notifications on the shadow NotificationManager, the
 * alarms on the shadow AlarmManager, the default shared preferences and the inbox read through
 * Screens.inbox("1"). setUp starts the providers, empties the database, loads the config for city
 * 1 and waits for the remote config defaults, so every push is judged against city 1. Results that
 * may not be ready when onMessageReceived returns are polled with until, or checked after
 * Screens.settle.
 */
package com.fenrevo.fenrevo;

import static com.fenrevo.fenrevo.Screens.inbox;
import static com.fenrevo.fenrevo.Screens.push;
import static com.fenrevo.fenrevo.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.activities.WebViewActivity;
import com.fenrevo.fenrevo.receivers.AlarmManagerBroadcastReceiver;
import com.fenrevo.fenrevo.receivers.NotificationActionClickReceiver;
import com.fenrevo.fenrevo.receivers.NotificationDismissReceiver;
import com.fenrevo.fenrevo.receivers.RoutineAlarmReceiver;
import com.fenrevo.fenrevo.services.UalabeeMessagingService;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.microsoft.clarity.T4.b;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import pe.treep.app.R;

/**
 * Push notifications: the messaging service posts the city's pushes and keeps them for the
 * inbox; the app's own timed notifications (alarm receiver) and the dismiss/action receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    /**
     * JUnit builds a new instance for each test, so these fields and their shadows are fresh every
     * time; all of them share the one application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
    private UalabeeMessagingService messaging;

    @Before
    public void setUp() throws Exception {
        Screens.startProviders();
        Screens.emptyDatabase();
        // The config for city 1 is awaited before any push, so a city_1 topic counts as the user's
        // city and city_22 does not.
        Launcher.await(CitiesKt.getCityConfig(app, 1));
        // setupService creates the service through its lifecycle, so onMessageReceived can be
        // called on it directly.
        messaging = Robolectric.setupService(UalabeeMessagingService.class);
        // The app sets its remote config defaults at start, off the main thread.
        until(() -> !FirebaseRemoteConfig.getInstance().getString("notifications_regex").isEmpty());
    }

    private static RemoteMessage cityPush(String from, String... more) {
        // The data is a flat list of key and value strings. The ten fixed strings make five pairs,
        // and more appends further pairs: cityPush(from, "alert_id", "a-1") gives twelve strings,
        // or six pairs.
        String[] data = new String[10 + more.length];
        System.arraycopy(new String[]{"action", "notification", "title", "Corte de calle", "content", "La línea 5 se desvía",
                "url", "https://transit-app.example/aviso", "notification_id", "n-7"}, 0, data, 0, 10);
        System.arraycopy(more, 0, data, 10, more.length);
        return push(from, data);
    }

    @Test
    public void aCityPushIsPostedAndKeptForTheInbox() throws Exception {
        messaging.onMessageReceived(cityPush("/topics/city_1_android"));
        // The notification under id 0 is polled for rather than checked at once.
        until(() -> notifications.getNotification(0) != null);
        Notification posted = notifications.getNotification(0);
        assertEquals(2131231263, posted.getSmallIcon().getResId());
        assertEquals("Corte de calle", posted.extras.getString(Notification.EXTRA_TITLE));
        // The push is also stored for city 1's inbox, unread.
        b stored = inbox("1").get(0);
        assertEquals("La línea 5 se desvía", stored.content);
        assertFalse(stored.read);

        // The tap intent opens WebViewActivity on the push's url and carries the stored entry's id
        // as messagesId.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://transit-app.example/aviso", tap.getStringExtra("url"));
        assertEquals(stored.id, tap.getLongExtra("messagesId", -1));
        // The delete intent is tagged "dismiss", so swiping the notification away reaches the
        // dismiss handling.
        assertEquals("dismiss", shadowOf(posted.deleteIntent).getSavedIntent().getStringExtra("type"));
    }

    @Test
    public void pushesOfAnotherCityRepeatedAlertsAndAcknowledgementsAreDropped() throws Exception {
        // The other city's topic and the ack_ topic are dropped. Only the first alert "a-1" is
        // kept, which is what until waits for.
        messaging.onMessageReceived(cityPush("/topics/city_22_android"));
        messaging.onMessageReceived(cityPush("/topics/ack_1"));
        messaging.onMessageReceived(cityPush("/topics/global", "alert_id", "a-1"));
        until(() -> inbox("1").size() == 1);
        // The same alert_id arrives again. After settle the inbox still holds one entry, so
        // repeats are dropped by alert_id.
        messaging.onMessageReceived(cityPush("/topics/global", "alert_id", "a-1"));
        Screens.settle();
        assertEquals(1, inbox("1").size());
    }

    @Test
    public void theSettingsSilencePushesButTheInboxStillKeepsThem() throws Exception {
        // All three settings are turned off; apply updates the in-memory preferences at once,
        // before the pushes arrive.
        prefs.edit().putBoolean(app.getString(R.string.pref_key_push_notifications), false)
                .putBoolean(app.getString(R.string.pref_key_interaction_message), false)
                .putBoolean(app.getString(R.string.pref_key_chat_activity), false).apply();
        messaging.onMessageReceived(push("/topics/global", "action", "chat_message_replied", "url", ""));
        messaging.onMessageReceived(push("/topics/global", "action", "hot_chat_nudge", "title", "Chat activo"));
        messaging.onMessageReceived(cityPush("/topics/global"));
        // Only the city push reaches the inbox, and with the push setting off nothing is posted at
        // all.
        until(() -> inbox("1").size() == 1);
        Screens.settle();
        assertEquals("Corte de calle", inbox("1").get(0).title);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void aConsoleNotificationGoesTheWayOfADataPush() throws Exception {
        // Builds a console notification as a raw Bundle with FCM's gcm.n.* keys; "gcm.n.e" set to
        // "1" marks it as a notification message.
        Bundle console = new Bundle();
        console.putString("from", "/topics/global");
        console.putString("gcm.n.e", "1");
        console.putString("gcm.n.title", "Nueva función");
        console.putString("gcm.n.body", "Ya puedes guardar tus tarjetas");
        console.putString("link", "https://transit-app.example/tarjetas");
        messaging.onMessageReceived(new RemoteMessage(console));
        until(() -> notifications.getNotification(0) != null);
        // The stored entry takes its title and content from gcm.n.title and gcm.n.body, and its
        // url from the "link" key.
        b stored = inbox("1").get(0);
        assertEquals("Nueva función", stored.title);
        assertEquals("Ya puedes guardar tus tarjetas", stored.content);
        assertEquals("https://transit-app.example/tarjetas", stored.url);
    }

    @Test
    public void anUnknownActionPostsTheDefaultNoticeWithoutKeepingIt() throws Exception {
        // "promo_v2" is not a known action. The notification is read without polling, so the
        // default notice is posted before onMessageReceived returns.
        messaging.onMessageReceived(push("/topics/global", "action", "promo_v2"));
        Notification posted = notifications.getNotification(0);
        assertEquals(app.getString(R.string.default_notification_title), posted.extras.getString(Notification.EXTRA_TITLE));
        // Settle first, so an inbox write arriving late would still show up as a failure.
        Screens.settle();
        assertTrue(inbox("1").isEmpty());
    }

    /**
     * Builds an explicit intent for the receiver with an int "type", the form that both the alarm
     * tests and the scheduled alarms use.
     */
    private static Intent typed(Class<?> receiver, int type) {
        return new Intent(RuntimeEnvironment.getApplication(), receiver).putExtra("type", type);
    }

    @Test
    public void theWelcomeAlarmPostsTheWelcomeThatOpensTheMap() {
        // Type 1 posts the welcome under id 1001. Its tap opens the map with type
        // welcome_notif_click and cityId "1", and the shown time is saved to
        // welcome_notification_shown_at.
        new AlarmManagerBroadcastReceiver().onReceive(app, typed(AlarmManagerBroadcastReceiver.class, 1));
        Notification welcome = notifications.getNotification(1001);
        assertEquals("¡Te damos la bienvenida!", welcome.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(welcome.contentIntent).getSavedIntent();
        assertEquals(MapsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("welcome_notif_click", tap.getStringExtra("type"));
        assertEquals("1", tap.getStringExtra("cityId"));
        assertTrue(prefs.getLong("welcome_notification_shown_at", -1) > 0);
    }

    @Test
    public void theNpsQuestionIsAskedOnceAndItsDismissalRemembered() {
        // Type 2 posts the NPS question under id 1002, and its tap intent carries nps_request.
        new AlarmManagerBroadcastReceiver().onReceive(app, typed(AlarmManagerBroadcastReceiver.class, 2));
        Notification nps = notifications.getNotification(1002);
        assertTrue(shadowOf(nps.contentIntent).getSavedIntent().getBooleanExtra("nps_request", false));
        ((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).cancelAll();
        new AlarmManagerBroadcastReceiver().onReceive(app, typed(AlarmManagerBroadcastReceiver.class, 2));
        // After cancelAll, a second type-2 alarm posts nothing, so the question is asked once.
        assertNull(notifications.getNotification(1002));

        // Passing the delete intent's saved intent to the dismiss receiver replays a swipe. That
        // sets nps_last_requested_at to -1 and nps_notification_dismissed to true.
        new NotificationDismissReceiver().onReceive(app, shadowOf(nps.deleteIntent).getSavedIntent());
        assertEquals(-1L, prefs.getLong("nps_last_requested_at", 0));
        assertTrue(prefs.getBoolean("nps_notification_dismissed", false));
    }

    @Test
    public void theReviewComesADayAfterTheWelcomeAndThenNoIncentive() {
        long now = System.currentTimeMillis();
        // The welcome is recorded as shown 10 hours ago.
        prefs.edit().putLong("welcome_notification_shown_at", now - TimeUnit.HOURS.toMillis(10)).apply();
        // Scheduling type 0 must place it a day after the welcome: now − 10 h + 24 h = 14 h from
        // now.
        new AlarmManagerBroadcastReceiver().scheduleAlarm(app, 0);
        ShadowAlarmManager.ScheduledAlarm review = alarms.getNextScheduledAlarm();
        // Adding one minute before truncating to whole hours stops a trigger a few milliseconds
        // short of 14 hours from reading as 13.
        long hours = TimeUnit.MILLISECONDS.toHours(review.triggerAtTime - now + TimeUnit.MINUTES.toMillis(1));
        assertEquals(14, hours);
        assertEquals(0, shadowOf(review.operation).getSavedIntent().getIntExtra("type", -1));

        // Type 5 posts nothing under id 1005.
        new AlarmManagerBroadcastReceiver().onReceive(app, typed(AlarmManagerBroadcastReceiver.class, 5));
        assertNull(notifications.getNotification(1005));
    }

    @Test
    public void aDismissedPmfSurveyIsAskedAgainLater() {
        // Dismissing the PMF survey schedules a type-4 alarm and sets pmf_survey_last_requested_at
        // to -1.
        new NotificationDismissReceiver().onReceive(app, new Intent(app, NotificationDismissReceiver.class)
                .putExtra("type", "pmf_survey_dismiss"));
        ShadowAlarmManager.ScheduledAlarm again = alarms.getNextScheduledAlarm();
        assertEquals(4, shadowOf(again.operation).getSavedIntent().getIntExtra("type", -1));
        assertEquals(-1L, prefs.getLong("pmf_survey_last_requested_at", 0));
    }

    @Test
    public void aDismissedArrivalReminderIsSuggestedAgainAtTheArrivalTime() throws Exception {
        // Dismissing an arrival reminder passes its arrival_time along with the dismiss type and
        // its source.
        new NotificationDismissReceiver().onReceive(app, new Intent(app, NotificationDismissReceiver.class)
                .putExtra("type", "routines_notif_dismiss").putExtra("from", "arrival_time_notification")
                .putExtra("arrival_time", "2030-05-06 08:30:00"));
        ShadowAlarmManager.ScheduledAlarm suggestion = alarms.getNextScheduledAlarm();
        // The expected instant comes from parsing the same string with O.Companion.q(), and the
        // alarm must fire at exactly that instant.
        assertEquals(com.microsoft.clarity.d5.O.Companion.q().parse("2030-05-06 08:30:00").getTime(), suggestion.triggerAtTime);
        Intent alarm = shadowOf(suggestion.operation).getSavedIntent();
        assertEquals(RoutineAlarmReceiver.class.getName(), alarm.getComponent().getClassName());
        // The alarm targets RoutineAlarmReceiver with type 5.
        assertEquals(5, alarm.getIntExtra("type", -1));
    }

    @Test
    public void notRemindingAgainTurnsOffTheReminderItCameFrom() {
        // action is a template; each call copies it and adds its own "from", so the two clicks
        // differ only in their source.
        Intent action = new Intent(app, NotificationActionClickReceiver.class).putExtra("type", "routines_notif_action_click");
        new NotificationActionClickReceiver().onReceive(app, new Intent(action).putExtra("from", "suggest_start_trip_mode_notification"));
        // getBoolean defaults to true here, so the check passes only if the receiver wrote false.
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_key_suggest_start_trip_notif_enable), true));

        // The routine setting is set to true first, so the next check proves the receiver turned
        // it off.
        prefs.edit().putBoolean(app.getString(R.string.pref_key_routine_notif_enable), true).apply();
        new NotificationActionClickReceiver().onReceive(app, new Intent(action).putExtra("from", "arrival_time_notification"));
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_key_routine_notif_enable), true));
    }
}
