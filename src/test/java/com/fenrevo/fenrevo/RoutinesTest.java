/*
 * Drives the routine reminders end to end under Robolectric and checks the app's rules around
 * them. The setup wizard is fed picker answers through answer(), and trip() runs a real
 * TripPlanner search to obtain itineraries. Saved routines are read back from Firestore, and the
 * armed alarms are read from the shadow AlarmManager and keyed by their "type" extra: 4 for a
 * routine alarm and 3 for a trip alarm. A fired trip alarm starts RoutineService, which should
 * post notification 1004. setUp resets the CityData and UalabeeUser singletons because they
 * outlive each test.
 */
package com.fenrevo.fenrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.fenrevo.fenrevo.activities.CheckedStateSuspendLambda;
import com.fenrevo.fenrevo.activities.PlacePickerActivity;
import com.fenrevo.fenrevo.activities.RoutinesDaysAndTimesPickerActivity;
import com.fenrevo.fenrevo.activities.RoutinesSetupActivity;
import com.fenrevo.fenrevo.activities.RoutinesTripsPickerActivity;
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity;
import com.fenrevo.fenrevo.objects.CityData;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.ItinerarySteps;
import com.fenrevo.fenrevo.objects.Leg;
import com.fenrevo.fenrevo.objects.Routine;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.receivers.BootCompleteAndPackageReplacedReceiver;
import com.fenrevo.fenrevo.receivers.RoutineAlarmReceiver;
import com.fenrevo.fenrevo.services.RoutineService;
import com.fenrevo.fenrevo.tasks.TripPlanner;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.microsoft.clarity.L4.h;
import com.microsoft.clarity.c5.P;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.serialization.json.Json;
import pe.treep.app.R;

/** Routine reminders: set up and saved, loaded back, announced by alarm and notification, kept over a restart. */
@RunWith(RobolectricTestRunner.class)
public class RoutinesTest {
    /** Stops of city 1 on line 10 (which runs every day): Barrio Alberdi (C5) and Barrio General Paz (C7). */
    private static final LatLng ALBERDI = new LatLng(-31.4128, -64.2001), GENERAL_PAZ = new LatLng(-31.4105, -64.1698);
    /** Alto Alberdi (C6), where line 10 starts towards Barrio Alberdi. */
    private static final LatLng ALTO_ALBERDI = new LatLng(-31.4095, -64.214);
    /**
     * Application under test, set again in each setUp.
     */
    private Application app;
    /**
     * Configuration of city 1. setUp loads it, and setupWithoutACityAsksForOneFirst restores it
     * after clearing CityData.
     */
    private ConfigCiudad city;

    @Before
    public void setUp() throws Exception {
        // Each test starts signed out. Tests that need a user call Steps.signIn themselves.
        FirebaseAuth.getInstance().signOut();
        // Content providers must exist before any activity or service is built. startProviders
        // skips WorkManager when it is already initialised, so calling it on every test is
        // harmless.
        Screens.startProviders();
        app = RuntimeEnvironment.getApplication();
        city = Steps.city(app);
        CityData.getInstance().initialize(city);
        // Routines kept in the singleton from an earlier test would otherwise show up in this
        // one's assertions.
        UalabeeUser.getInstance().setRoutines(new ArrayList<>());
    }

    /** The trip on line 10 the trips picker would hand back: one step per line ridden, with the trip itself. */
    private ArrayList<ItinerarySteps> trip(LatLng from, LatLng to) throws Exception {
        // Searches at next Monday 10:00 Córdoba time, so results come from a weekday morning
        // whenever the suite runs. TemporalAdjusters.next is strictly after today, so on a Monday
        // it moves a full week ahead.
        long monday10 = ZonedDateTime.now(ZoneId.of("America/Argentina/Cordoba")).with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                .withHour(10).withMinute(0).withSecond(0).withNano(0).toInstant().toEpochMilli();
        // Blocks until the search finishes. The candidate trips are read from the "from_to_routes"
        // list of the returned Bundle.
        Bundle found = Launcher.await(TripPlanner.Companion.findTrips(app, 1000, from, to, new ArrayList<>(city.getTransportTypes()),
                true, 0, "-1f", 1, -1f, null, null, (double) monday10, false, "test"));
        for (Object result : found.getParcelableArrayList("from_to_routes")) {
            ArrayList<ItinerarySteps> steps = new ArrayList<>();
            // Walking legs produce no step. Each ridden leg becomes one step, indexed by how many
            // steps came before it (0, 1, …).
            for (Leg leg : ((CommonResult) result).getSecondaryLegs()) {
                if (!"WALK".equals(leg.getMode())) {
                    steps.add(new ItinerarySteps(leg.getRouteId(), leg.getShapeId(), leg.getFrom().getStopId(), leg.getTo().getStopId(),
                            steps.size(), (CommonResult) result));
                }
            }
            // Only a trip with exactly one ridden leg on route "101" is accepted. A trip with a
            // transfer has two steps and is skipped.
            if (steps.size() == 1 && "101".equals(steps.get(0).getRouteId())) return steps;
        }
        // Reached when no result qualifies, so the test fails here with a clear message rather
        // than on a null later.
        throw new AssertionError("no trip on line 10");
    }

    /** Presses the wizard's main button until it opens a picker of [picker], then hands back its answer as the system would. */
    private static void answer(RoutinesSetupActivity setup, Class<? extends Activity> picker, Intent result) throws Exception {
        ShadowActivity.IntentForResult opened = null;
        // Tries at most ten rounds. A round presses the button only when nothing opened yet, so a
        // picker that the previous answer already opened is taken without an extra press.
        for (int i = 0; i < 10 && opened == null; i++) {
            Launcher.idle();
            opened = shadowOf(setup).getNextStartedActivityForResult();
            if (opened == null) setup.findViewById(R.id.routines_primary_button).performClick();
        }
        assertNotNull("no picker opened", opened);
        // Fails if the wizard opened a different screen than the step expected, for example a
        // place picker where the days picker was due.
        assertEquals(picker.getName(), opened.intent.getComponent().getClassName());
        // Delivers RESULT_OK as if the picker had returned. The idle after it lets the wizard move
        // to its next step.
        shadowOf(setup).receiveResult(opened.intent, Activity.RESULT_OK, result);
        Launcher.idle();
    }

    private static Intent place(String name, LatLng at) {
        // Extras in the shape a place picker result takes, with the position as a LatLng.
        return new Intent().putExtra("location-name", name).putExtra("location-position", at);
    }

    private static Intent trips(ArrayList<ItinerarySteps> trip, boolean toArrival) {
        ArrayList<ArrayList<ItinerarySteps>> trips = new ArrayList<>();
        trips.add(trip);
        // The wizard receives a list of trips, here with a single entry. The flag says whether
        // that trip belongs to the arrival point.
        return new Intent().putExtra("selected-trips", trips).putExtra("set-trip-to-arrival-point", toArrival);
    }

    /** The routine alarms (RoutineAlarmReceiver) armed now, by their "type" extra. */
    private Map<Integer, ShadowAlarmManager.ScheduledAlarm> routineAlarms() {
        // Keyed by "type". If two armed alarms share a type, the later one read replaces the
        // earlier, and an alarm without the extra lands under -1.
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only alarms whose PendingIntent targets RoutineAlarmReceiver are kept. Other alarms
            // the app arms are ignored.
            if (RoutineAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                alarms.put(intent.getIntExtra("type", -1), alarm);
            }
        }
        return alarms;
    }

    // ---- jobs ----

    @Test
    public void setupSavesBothRoutinesWhichLoadBackAndArmTheirAlarm() throws Exception {
        String uid = Steps.signIn(app, "viajera");
        RoutinesSetupActivity setup = Robolectric.buildActivity(RoutinesSetupActivity.class,
                new Intent(app, RoutinesSetupActivity.class)).setup().get();

        // The two places are answered in order: start ("Casa") first, then destination
        // ("Trabajo").
        answer(setup, PlacePickerActivity.class, place("Casa", ALBERDI));
        answer(setup, PlacePickerActivity.class, place("Trabajo", GENERAL_PAZ));
        // First five day flags on and last two off, arriving at 8:30 and leaving at 18:00.
        answer(setup, RoutinesDaysAndTimesPickerActivity.class, new Intent()
                .putExtra("selected-days", new boolean[]{true, true, true, true, true, false, false})
                .putExtra("arrive-hours", 8).putExtra("arrive-minutes", 30).putExtra("exit-hours", 18).putExtra("exit-minutes", 0));
        // The departure trip goes with the arrival point (true). The return trip, answered next,
        // does not (false).
        answer(setup, RoutinesTripsPickerActivity.class, trips(trip(ALBERDI, GENERAL_PAZ), true));
        answer(setup, RoutinesTripsPickerActivity.class, trips(trip(GENERAL_PAZ, ALBERDI), false));
        Steps.until("summary shown", () -> setup.findViewById(R.id.routines_summary).getVisibility() == View.VISIBLE);
        assertEquals("Casa", ((TextView) setup.findViewById(R.id.routine_start_name)).getText().toString());
        // Saving writes to Firestore and finishes the activity, so isFinishing is used as the
        // signal that the save ran.
        setup.findViewById(R.id.routine_save_button).performClick();
        Steps.until("saved and closed", setup::isFinishing);

        // Document id "1_0" is city 1 at position 0, the naming saved() also uses.
        DocumentSnapshot departure = Launcher.await(FirebaseFirestore.getInstance().document("users/" + uid + "/routines/1_0").get());
        assertEquals(Long.valueOf(1), departure.getLong("city_id"));
        // Emptied so that the routines asserted below are not the objects the wizard left in
        // memory.
        UalabeeUser.getInstance().setRoutines(new ArrayList<>());
        ArrayList<Routine> loaded = Launcher.await(P.b(1, app));
        assertEquals(2, loaded.size());
        assertEquals("Casa", loaded.get(0).getFromName());
        assertEquals("Trabajo", loaded.get(0).getToName());
        // Times are expected without a leading zero on the hour ("8:30") but with two-digit
        // minutes ("18:00").
        assertEquals("8:30", loaded.get(0).getTime());
        assertEquals("Trabajo", loaded.get(1).getFromName());
        assertEquals("18:00", loaded.get(1).getTime());
        assertEquals("101", loaded.get(1).getRoutineItineraries().get(0).get(0).getRouteId());
        // A type-4 (routine) alarm must be armed, and it must be in the future.
        ShadowAlarmManager.ScheduledAlarm alarm = routineAlarms().get(4);
        assertNotNull("routine alarm armed", alarm);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void routineAlarmLeadsToTheNotificationOfTheNextBus() throws Exception {
        ArrayList<ItinerarySteps> departure = trip(ALBERDI, GENERAL_PAZ), back = trip(GENERAL_PAZ, ALBERDI);
        // The broadcast the routine alarm would deliver, carrying both itineraries, all seven days
        // and the return time.
        Intent routineAlarm = new Intent(app, RoutineAlarmReceiver.class).putExtra("type", 4).putExtra("alarm_type", 0)
                .putParcelableArrayListExtra("departure_itineraries", departure).putParcelableArrayListExtra("return_itineraries", back)
                .putExtra("routine_calendar", new boolean[]{true, true, true, true, true, true, true}).putExtra("return_routine_time", "18:00");
        // Records when the alarm rang, as the reference for the trip alarm's expected time.
        long rang = System.currentTimeMillis();
        app.sendBroadcast(routineAlarm);
        Launcher.idle();

        ShadowAlarmManager.ScheduledAlarm tripAlarm = routineAlarms().get(3);
        assertNotNull("trip alarm armed", tripAlarm);
        // The trip alarm should fire about 40 minutes (2,400,000 ms) after the ring, allowing one
        // minute either way for the time the receiver ran.
        assertTrue(Math.abs(tripAlarm.triggerAtTime - (rang + 40 * 60_000L)) < 60_000L);
        // Handling a routine alarm also re-arms the next routine alarm.
        assertNotNull("next routine alarm armed", routineAlarms().get(4));
        // Places a live bus at the start of the line before the trip alarm fires, so that an
        // upcoming bus exists.
        busAt(departure.get(0), ALTO_ALBERDI);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(tripAlarm);
        Launcher.idle();
        // Firing the alarm only requests the service start. Robolectric does not run services on
        // its own, so the test builds RoutineService from the recorded intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RoutineService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(RoutineService.class, start).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls because the service posts the notification after its own background work
        // completes.
        Steps.until("routine notification posted", () -> shadowOf(notifications).getNotification(1004) != null);
        Notification shown = shadowOf(notifications).getNotification(1004);
        assertEquals(app.getString(R.string.routine_test_a_notification_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("La línea 10 hacia .+ pasa .+"));
        // Tapping the notification opens the trip details.
        assertEquals(SearchResultDetailsActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A rider on a bus of the step's trip, at [at] now, tells the trip mode where it is: a live vehicle, whatever the hour. */
    private static void busAt(ItinerarySteps step, LatLng at) throws Exception {
        // The trip id comes from the leg of the step's own result. get() throws if that result has
        // no route "101" leg.
        String tripId = step.getResult().getSecondaryLegs().stream().filter(l -> "101".equals(l.getRouteId())).findFirst().get().getTripId();
        // A random search_uuid makes each heartbeat distinct. The timestamp is the current time,
        // which keeps the vehicle live.
        JSONObject beat = new JSONObject().put("city_id", 1).put("search_uuid", "bus-" + UUID.randomUUID()).put("lat", at.latitude)
                .put("lng", at.longitude).put("timestamp", System.currentTimeMillis()).put("route_id", "101").put("trip_id", tripId);
        h.r(h.g() + "tripMode/pushTripHeartbeat", new JSONObject().put("trip_heartbeat", beat), "POST", 1, null);
    }

    @Test
    public void afterARestartTheSavedRoutinesAreLoadedAndTheirAlarmArmedAgain() throws Exception {
        String uid = Steps.signIn(app, "viajera");
        // The routines are stored directly in Firestore instead of going through the wizard.
        saved(uid);
        // Emptied so that any routines found afterwards must have been loaded by the boot
        // receiver.
        UalabeeUser.getInstance().setRoutines(new ArrayList<>());

        // Calls the receiver directly with the boot action, as the system would after a restart.
        new BootCompleteAndPackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Steps.until("routine alarm armed again", () -> routineAlarms().get(4) != null);
        // Both stored routines, departure and return, are loaded into the user singleton.
        assertEquals(2, UalabeeUser.getInstance().getRoutines().size());
    }

    /** The user's routines as the setup saves them (users/{uid}/routines/{city}_{0|1}). */
    private void saved(String uid) throws Exception {
        Routine departure = routine("Casa", ALBERDI, "Trabajo", GENERAL_PAZ, "8:30", trip(ALBERDI, GENERAL_PAZ));
        Routine back = routine("Trabajo", GENERAL_PAZ, "Casa", ALBERDI, "18:00", trip(GENERAL_PAZ, ALBERDI));
        List<Routine> routines = List.of(departure, back);
        // Position i in the document and in its id "1_i" keeps the departure at 0 and the return
        // at 1.
        for (int i = 0; i < 2; i++) {
            Map<String, Object> doc = new HashMap<>();
            doc.put("city_id", 1);
            doc.put("position", i);
            // The routine is stored as a JSON string under "routine", next to city_id and
            // position.
            doc.put("routine", Json.Default.encodeToString(Routine.Companion.serializer(), routines.get(i)));
            // set() is not awaited. Reads that follow still find the document, which this test
            // relies on.
            FirebaseFirestore.getInstance().document("users/" + uid + "/routines/1_" + i).set(doc);
        }
    }

    private static Routine routine(String from, LatLng fromAt, String to, LatLng toAt, String time, ArrayList<ItinerarySteps> trip) {
        Routine routine = new Routine();
        routine.setCityId(1);
        routine.setFromName(from);
        routine.setLatFromPoint(fromAt.latitude);
        routine.setLngFromPoint(fromAt.longitude);
        routine.setToName(to);
        routine.setLatToPoint(toAt.latitude);
        routine.setLngToPoint(toAt.longitude);
        routine.setTime(time);
        // Each routine runs on all seven days, so an alarm is due whatever the test day is.
        // setArray is called only after the days are set.
        routine.getRoutineCalendar().setDays(new boolean[]{true, true, true, true, true, true, true});
        routine.getRoutineCalendar().setArray();
        ArrayList<ArrayList<ItinerarySteps>> itineraries = new ArrayList<>();
        itineraries.add(trip);
        routine.setRoutineItineraries(itineraries);
        return routine;
    }

    // ---- rules ----

    @Test
    public void withRoutineNotificationsOffARestartArmsNothing() throws Exception {
        String uid = Steps.signIn(app, "viajera");
        saved(uid);
        // Turns routine notifications off in the preference the app reads, after the routines are
        // already stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_routine_notif_enable), false).apply();

        new BootCompleteAndPackageReplacedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Nothing happening cannot be polled for, so the test waits a fixed half second before
        // idling and checking.
        Thread.sleep(500);
        Launcher.idle();

        assertTrue(routineAlarms().isEmpty());
        // With notifications off, the routines are not loaded into the singleton either.
        assertTrue(UalabeeUser.getInstance().getRoutines().isEmpty());
    }

    /** The setup's "routine notifications on" event (CheckedStateSuspendLambda sends the switch's state) leaves them on. */
    @Test
    public void notificationsOnEventOfTheSetupLeavesThemOn() throws Exception {
        Steps.signIn(app, "viajera");
        RoutinesSetupActivity setup = Robolectric.buildActivity(RoutinesSetupActivity.class,
                new Intent(app, RoutinesSetupActivity.class)).setup().get();
        ((CompoundButton) setup.findViewById(R.id.routine_notifications_switch)).setChecked(true);
        String key = app.getString(R.string.pref_key_routine_notif_enable);
        // The preference is forced off after the switch is set on, so only the lambda can turn it
        // back on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, false).apply();

        // Runs the suspend lambda to completion on the test thread, handing it the coroutine scope
        // and continuation.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> new CheckedStateSuspendLambda(setup).invoke(scope, done));
        Launcher.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false));
    }

    @Test
    public void setupWithoutACityAsksForOneFirst() {
        // Without a city configuration the wizard must ask for a city first.
        CityData.getInstance().setConfig(null);
        RoutinesSetupActivity setup;
        // The finally block restores city 1 even when building the activity throws, so later tests
        // still have a city.
        try {
            setup = Robolectric.buildActivity(RoutinesSetupActivity.class, new Intent(app, RoutinesSetupActivity.class)).setup().get();
            Launcher.idle();
        } finally {
            CityData.getInstance().initialize(city);
        }

        ShadowActivity.IntentForResult opened = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(com.fenrevo.fenrevo.activities.CountriesActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The wizard stays open while the city picker is shown.
        assertFalse(setup.isFinishing());
    }

    @Test
    public void tripAlarmWithoutAnUpcomingBusPostsNoNotification() throws Exception {
        // Starts the service directly as a type-3 (trip) alarm with no itineraries, so there is no
        // bus to report.
        Intent tripAlarm = new Intent(app, RoutineService.class).putExtra("type", 3).putExtra("alarm_type", 0)
                .putParcelableArrayListExtra("itineraries", new ArrayList<ItinerarySteps>());
        RoutineService service = Robolectric.buildService(RoutineService.class, tripAlarm).create().startCommand(0, 1).get();
        // The service is expected to stop itself. Only after that can an absent notification be
        // checked without a race.
        Steps.until("service stopped", () -> shadowOf(service).isStoppedBySelf());

        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1004));
    }
}
