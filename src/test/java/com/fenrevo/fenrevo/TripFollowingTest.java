/*
 * Runs the trip-following flow under Robolectric. Each test plans a real itinerary with
 * TripPlanner for next Monday at 10:00 and opens SearchResultDetailsActivity with it, or goes
 * through SearchResultsActivity to reach the moto-taxi option. The test then builds
 * TripCompanionService or MotoTaxiTripService from the intent the app asked to start, and checks
 * foreground notifications, map markers, steps and the static trip status. Location fixes are
 * pushed into the service's private locationCallback through reflection, and FCM pushes are handed
 * to UalabeeMessagingService.onMessageReceived. setUp reloads city 1 and the default trip before
 * every test, and tearDown clears the static fields that tests set.
 */
package com.fenrevo.fenrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrevo.fenrevo.activities.GeofenceActivity;
import com.fenrevo.fenrevo.activities.SearchPreviewActivity;
import com.fenrevo.fenrevo.activities.SearchResultDetailsActivity;
import com.fenrevo.fenrevo.activities.SearchResultsActivity;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.services.MotoTaxiTripService;
import com.fenrevo.fenrevo.services.TripCompanionService;
import com.fenrevo.fenrevo.services.UalabeeMessagingService;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.fenrevo.fenrevo.tasks.TripPlanner;
import com.fenrevo.fenrevo.views.TripView;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.standin.MapRendererStandIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.microsoft.clarity.d5.l0;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pe.treep.app.R;

/** Following a trip: the itinerary screen, trip mode's foreground service, and a moto-taxi ride. */
@RunWith(RobolectricTestRunner.class)
public class TripFollowingTest {
    private Application app;
    /**
     * Configuration of city 1, loaded again before every test; the stops and lines of
     * TripPlanningTest belong to this city.
     */
    private ConfigCiudad city;
    /**
     * The itinerary openDetails shows. followedTripEndsItsServiceAtTheDestination replaces it with
     * another trip before opening the screen.
     */
    private CommonResult trip;
    /**
     * Set by openDetails, so it is only valid after openDetails has been called in the same test.
     */
    private com.google.android.gms.maps.GoogleMap map;

    @Before
    public void setUp() throws Exception {
        // Each test starts with no Firebase user, whatever an earlier test signed in, for example
        // the anonymous sign-in in TripPlanningTest.
        FirebaseAuth.getInstance().signOut();
        app = RuntimeEnvironment.getApplication();
        // Launcher.await blocks until the asynchronous city configuration is available, so every
        // test sees a loaded city.
        city = Launcher.await(CitiesKt.getCityConfig(app, 1));
        trip = plannedTrip(app, city);
    }

    @After
    public void tearDown() {
        // The moto-taxi tests assign this static field. Clearing it keeps a later test from seeing
        // the previous test's result.
        l0.s = null;
        // The trip status is static and the cancel flows set it to TRIP_CANCELED. Without this
        // reset, later status waits could pass on a stale value.
        SearchResultDetailsActivity.setTripStatus(null);
    }

    /** Line A from Plaza San Martín to Ciudad Universitaria, leaving next Monday at 10:00 (walk, ride, walk). */
    static CommonResult plannedTrip(Application app, ConfigCiudad city) throws Exception {
        // Uses the two stops that line A joins, so the first route is the walk, ride, walk
        // itinerary the step tests expect.
        return plannedTrip(app, city, TripPlanningTest.PLAZA, TripPlanningTest.UNIVERSIDAD);
    }

    static CommonResult plannedTrip(Application app, ConfigCiudad city, LatLng from, LatLng to) throws Exception {
        // TemporalAdjusters.next always moves to a strictly later Monday, so even a run on a
        // Monday plans a week ahead and never in the past. The fixed Córdoba zone keeps 10:00
        // independent of the JVM's default zone; 10:00 there is 13:00 UTC.
        long monday10 = ZonedDateTime.now(ZoneId.of("America/Argentina/Cordoba"))
                .with(TemporalAdjusters.next(DayOfWeek.MONDAY)).withHour(10).withMinute(0).withSecond(0).withNano(0)
                .toInstant().toEpochMilli();
        // The arguments are a radius of 1000, every transport type of the city, and the departure
        // time in epoch milliseconds as a double. The last flag is false here, whereas
        // TripPlanningTest passes true for an arrive-by search. The routes are read from the
        // bundle key from_to_routes.
        ArrayList<CommonResult> routes = Launcher.await(TripPlanner.Companion.findTrips(app, 1000, from, to,
                new ArrayList<TransportType>(city.getTransportTypes()), true, 0, "", 1, 1000f,
                null, null, (double) monday10, false, "test")).getParcelableArrayList("from_to_routes");
        // The first route is taken; an empty answer throws here, so a test fails before any screen
        // opens.
        return routes.get(0);
    }

    private SearchResultDetailsActivity openDetails() throws Exception {
        return openDetails(TripPlanningTest.PLAZA, TripPlanningTest.UNIVERSIDAD);
    }

    private SearchResultDetailsActivity openDetails(LatLng from, LatLng to) throws Exception {
        // Result type 0 is the value the results list puts on a public-transit row, as
        // resultsHandedOverByAReminderAreShownAndOpenTheirDetails asserts. The addresses are fixed
        // names whatever from and to are.
        Intent intent = new Intent(app, SearchResultDetailsActivity.class).putExtra("extra-config-ciudad", city)
                .putExtra("extra-result", trip).putExtra("result-type", 0)
                .putExtra("extra-start-location-address", "Plaza San Martín").putExtra("position-a", from)
                .putExtra("extra-end-location-address", "Ciudad Universitaria").putExtra("position-b", to);
        // setup takes the activity through create, start and resume, so the screen is on display
        // when it returns.
        SearchResultDetailsActivity details = Robolectric.buildActivity(SearchResultDetailsActivity.class, intent).setup().get();
        // The test builds a map bound to the activity's window and calls onMapReady itself, in
        // place of a map fragment's callback. What the activity then draws is read back through
        // MapRendererStandIn.of(map).
        map = MapRendererStandIn.newMap(details, details.getWindow().getDecorView());
        details.onMapReady(map);
        return details;
    }

    // ---- jobs ----

    @Test
    public void detailsShowTheItineraryOnTheScreenAndTheMap() throws Exception {
        SearchResultDetailsActivity details = openDetails();
        ViewGroup legs = details.findViewById(R.id.public_transit_legs_ly);
        // The legs are filled in asynchronously. One child is expected because the trip has a
        // single transit leg between its two walks.
        TripPlanningTest.until(() -> legs.getChildCount() == 1);
        assertTrue(legs.getChildAt(0) instanceof TripView);
        // getDuration is in seconds and is divided by 60 for the summary; for example 1500 s gives
        // "25". The end time is formatted as HH:mm in the default locale.
        String end = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(trip.getEndTime()));
        assertEquals(app.getString(R.string.trip_summary, String.valueOf(trip.getDuration() / 60), end),
                ((TextView) details.findViewById(R.id.itinerary_summary)).getText().toString());
        assertEquals("Plaza San Martín", ((TextView) details.findViewById(R.id.search_origin)).getText().toString());

        MapRendererStandIn drawn = MapRendererStandIn.of(map);
        // Markers are drawn after the map is ready. The test waits for at least two, the origin
        // and the destination, and then looks for each exact position.
        TripPlanningTest.until(() -> drawn.markers().size() >= 2);
        assertTrue(drawn.markers().stream().anyMatch(m -> TripPlanningTest.PLAZA.equals(m.getPosition())));
        assertTrue(drawn.markers().stream().anyMatch(m -> TripPlanningTest.UNIVERSIDAD.equals(m.getPosition())));
    }

    @Test
    public void startingTripModeRunsTheTripServiceInTheForeground() throws Exception {
        // Both location permissions are granted up front, because trip mode follows the user's
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SearchResultDetailsActivity details = openDetails();
        ViewGroup legs = details.findViewById(R.id.public_transit_legs_ly);
        TripPlanningTest.until(() -> legs.getChildCount() == 1);

        details.findViewById(R.id.start_trip_button).performClick();
        // Robolectric records the intent passed to startService without running the service, so
        // the service is built below from this exact intent and its extras.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(TripCompanionService.class.getName(), started.getComponent().getClassName());
        // Starting trip mode also shows the step list on the details screen.
        assertEquals(View.VISIBLE, details.findViewById(R.id.step_list).getVisibility());

        ServiceController<TripCompanionService> service = Robolectric.buildService(TripCompanionService.class, started).create();
        // Flags 0 and start id 1 stand for a first, normal start. The foreground notification is
        // posted from this command.
        service.startCommand(0, 1);
        Launcher.idle();
        // 2000 is the trip-mode notification id. followedTripEndsItsServiceAtTheDestination checks
        // that the same id is removed when the trip ends.
        assertEquals(2000, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals(app.getString(R.string.trip_mode_notif_title), NotificationCompat.getContentTitle(shown).toString());
        // Destroying the service ends the test cleanly.
        service.destroy();
    }

    /** Hospital de Clínicas to Barrio General Paz: a walk to Barrio Alberdi, line 10 to General Paz, a walk of 0 m. */
    @Test
    public void followedTripEndsItsServiceAtTheDestination() throws Exception {
        // Two fixed points of city 1 whose first planned route has one bus ride with two main
        // stops.
        LatLng hospital = new LatLng(-31.4099, -64.1955), generalPaz = new LatLng(-31.4105, -64.1698);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        trip = plannedTrip(app, city, hospital, generalPaz);
        // The static field is cleared so that the later assertion can only read a value set during
        // this test.
        l0.r = null;
        SearchResultDetailsActivity details = openDetails(hospital, generalPaz);
        // The test waits until the ride's boarding and alighting stops are known, before starting
        // the trip.
        TripPlanningTest.until(() -> details.getMainStops().size() == 2); // the ride's stops, drawn on the map
        details.findViewById(R.id.start_trip_button).performClick();
        ServiceController<TripCompanionService> service = Robolectric.buildService(TripCompanionService.class,
                shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
        // The private field is read by reflection, so renaming locationCallback in
        // TripCompanionService breaks this test and the arrival-alarm test.
        Field callback = TripCompanionService.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        LocationCallback fixes = (LocationCallback) callback.get(service.get());

        // Halfway between Barrio Alberdi and Plaza San Martín: on the ride, but nearer the hospital than either stop.
        fixes.onLocationResult(LocationResult.create(List.of(fix(new LatLng(-31.414725, -64.192)))));
        // A fix on the ride makes the current leg the bus leg, even though the point is nearer the
        // origin than either stop.
        assertEquals("BUS", l0.r.getMode());
        // A fix exactly at the destination ends the trip, and the service must then have stopped
        // itself.
        fixes.onLocationResult(LocationResult.create(List.of(fix(generalPaz))));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // After destroy, notification 2000 must no longer be posted.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2000));
    }

    private static Location fix(LatLng at) {
        // The provider name is only a label; the fix carries just a position and a time.
        Location location = new Location("fused");
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        // The current time gives the fix the timestamp a live provider would give it.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void acceptedMotoTaxiRideRunsTheRideServiceInTheForeground() throws Exception {
        l0.s = trip; // the result shown when the ride was asked for
        // The keys of the push payload that announces an accepted ride.
        Map<String, String> data = new HashMap<>();
        data.put("action", "taxi_ride_accepted");
        data.put("driver_display_name", "Rosa");
        data.put("vehicle_plate", "AB123CD");
        data.put("driver_phone_number", "3511234567");
        data.put("driver_lat", "-31.42");
        data.put("driver_lng", "-64.19");
        // The value is in milliseconds: 240000 ms is 4 minutes, which gives the title "Inicio de
        // viaje en 4 min" checked below.
        data.put("driver_to_pickup_duration", "240000");
        data.put("taxi_ride_id", "ride-1");
        data.put("pickup_address", "Plaza San Martín");
        data.put("dropoff_address", "Ciudad Universitaria");
        // The messaging service is created but never started. onMessageReceived is called
        // directly, as FCM would call it.
        UalabeeMessagingService messaging = Robolectric.buildService(UalabeeMessagingService.class).create().get();
        messaging.onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());

        // Handling the push asks for MotoTaxiTripService to be started; the service is then built
        // from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MotoTaxiTripService.class.getName(), started.getComponent().getClassName());
        ServiceController<MotoTaxiTripService> ride = Robolectric.buildService(MotoTaxiTripService.class, started).create();
        ride.startCommand(0, 1);
        // 2003 is the moto-taxi ride's notification id. The other moto-taxi tests look up the
        // posted notification by this id.
        assertEquals(2003, shadowOf(ride.get()).getLastForegroundNotificationId());
        Notification shown = shadowOf(ride.get()).getLastForegroundNotification();
        assertEquals("Inicio de viaje en 4 min", NotificationCompat.getContentTitle(shown).toString());
        // The content text uses the pickup_address from the push.
        assertEquals("Espera en Plaza San Martín", NotificationCompat.getContentText(shown).toString());
        assertEquals("Rosa", MotoTaxiTripService.Companion.getCurrentDriver().getDisplayName());

        // The notification's cancel action ends the ride and its service.
        shown.actions[0].actionIntent.send();
        // Sending the pending intent only queues work, so the looper is idled before checking the
        // stop and the status.
        Launcher.idle();
        assertTrue(shadowOf(ride.get()).isStoppedBySelf());
        // Cancelling from the notification sets the same static status as cancelling from the
        // card.
        assertEquals(SearchResultDetailsActivity.TripState.TRIP_CANCELED, SearchResultDetailsActivity.getTripStatus());
        ride.destroy();
    }

    @Test
    public void arrivalAlarmSetOnTheFollowedTripSoundsNearTheDestinationAndNamesIt() throws Exception {
        // The search keeps the destination's name.
        Robolectric.buildActivity(SearchPreviewActivity.class, TripPlanningTest.previewIntent(city, TripPlanningTest.PLAZA,
                TripPlanningTest.UNIVERSIDAD)).setup().get().findViewById(R.id.search_preview_search).performClick();
        // Location permissions are granted, as in the other trip-mode tests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SearchResultDetailsActivity details = openDetails();
        // The test waits for the leg steps before pressing start, so the service gets a non-empty
        // step list.
        TripPlanningTest.until(() -> !details.getLegSteps().isEmpty());
        details.findViewById(R.id.start_trip_button).performClick();
        // The alarm is set after trip mode has started, and applies to the followed trip.
        details.findViewById(R.id.set_alarm_button).performClick();
        ServiceController<TripCompanionService> service =
                Robolectric.buildService(TripCompanionService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
        Launcher.idle();
        // Activities started so far are cleared, so the next started activity below can only be
        // the alarm screen.
        shadowOf(app).clearNextStartedActivities();

        // A fix about 300 m before the destination, as the location provider gives it to the service.
        Location near = fix(new LatLng(-31.4343, -64.1895));
        Field callback = TripCompanionService.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(service.get())).onLocationResult(LocationResult.create(List.of(near)));
        Launcher.idle();
        // The fix near the destination starts GeofenceActivity.
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(GeofenceActivity.class.getName(), alarm.getComponent().getClassName());
        // Notification id 10 accompanies the alarm screen.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10));
        GeofenceActivity screen = Robolectric.buildActivity(GeofenceActivity.class, alarm).setup().get();
        // The message ends with the destination name kept from the search, not with coordinates.
        assertTrue(((TextView) screen.findViewById(R.id.geofence_message)).getText().toString().endsWith("Ciudad Universitaria"));
        service.destroy();
    }

    @Test
    public void motoTaxiOptionOfTheResultsIsFollowedOnceTheRideIsAccepted() throws Exception {
        // Each moto-taxi test passes its own ride id.
        ServiceController<MotoTaxiTripService> ride = acceptedRideOfTheMotoTaxiOption("ride-2");
        assertEquals(2003, shadowOf(ride.get()).getLastForegroundNotificationId());
        // The service follows the driver where the ride's status puts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The push placed the driver at latitude -31.40. The test waits until the service has
        // moved the driver away from that value.
        TripPlanningTest.until(() -> MotoTaxiTripService.Companion.getCurrentDriver().getDriverLat() != -31.40);
        ride.destroy();
    }

    @Test
    public void motoTaxiRideCanceledFromItsCardShowsTheCardCanceled() throws Exception {
        ServiceController<MotoTaxiTripService> ride = acceptedRideOfTheMotoTaxiOption("ride-3");

        // The ride's notification opens its card, where the user cancels the ride and confirms.
        shadowOf(ride.get()).getLastForegroundNotification().contentIntent.send();
        Launcher.idle();
        // The card is built from the activity the notification's content intent started, so it
        // opens with that intent's extras.
        SearchResultDetailsActivity card = Robolectric.buildActivity(SearchResultDetailsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Launcher.idle();
        // The cancel button is visible on an active ride, and must be gone once the ride is
        // cancelled.
        assertEquals(View.VISIBLE, card.findViewById(R.id.cancel_trip_button).getVisibility());
        card.findViewById(R.id.cancel_trip_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming starts the cancellation, and the test waits for the static status it sets.
        TripPlanningTest.until(() -> SearchResultDetailsActivity.getTripStatus() == SearchResultDetailsActivity.TripState.TRIP_CANCELED);
        // The driver status line shows the cancellation title.
        assertEquals(app.getString(R.string.trip_cancellation_content_title), ((TextView) card.findViewById(R.id.driver_status)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.cancel_trip_button).getVisibility());
        ride.destroy();
    }

    /** Riding the simulated moto-taxi trip, the arrival its notification gave at the start stays, though the clock turns a minute. */
    @Test
    public void motoTaxiTripUnderWayKeepsTheArrivalItsNotificationGave() throws Exception {
        // These remote-config values switch on the simulated trip, and move the driver's position
        // every 1000 ms.
        OnboardingTest.remoteConfig("moto_taxi_trip_simulation_enabled", "true");
        OnboardingTest.remoteConfig("driver_position_count_down_interval", "1000");
        // Where the driver sets out (the centre of Córdoba's moto-taxi zone): the driver is at once within 100 m.
        UalabeeUser.getInstance().setLocation(fix(new LatLng(-31.4201, -64.1888)));
        // The finally block restores the user location and the remote-config defaults even when an
        // assertion fails, so other tests don't inherit them.
        try {
            ServiceController<MotoTaxiTripService> ride = acceptedRideOfTheMotoTaxiOption("ride-4");
            ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            // The driver starts within 100 m of the user, so the ride reaches DRIVER_ARRIVED
            // without any moves.
            TripPlanningTest.until(() -> SearchResultDetailsActivity.getTripStatus() == SearchResultDetailsActivity.TripState.DRIVER_ARRIVED);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the simulated trip starts 10 s later
            // Formatting the started title with an empty argument gives the fixed text that comes
            // before the arrival time.
            String prefix = app.getString(R.string.trip_started_title, "");
            TripPlanningTest.until(() -> NotificationCompat.getContentTitle(notifications.getNotification(2003)).toString().startsWith(prefix));
            // The title as first shown when the trip started, including its arrival time.
            String title = NotificationCompat.getContentTitle(notifications.getNotification(2003)).toString();

            // On the real clock the arrival is reckoned by, until now + the ride's duration is past the minute shown.
            SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
            while (title.endsWith(hhmm.format(new Date(System.currentTimeMillis() + l0.s.getDuration() * 1000)))) Thread.sleep(100);
            long turned = System.currentTimeMillis();
            // The test waits for a notification posted after the minute turned, so the check below
            // reads a later tick, not the first one.
            TripPlanningTest.until(() -> notifications.getNotification(2003).when >= turned); // a later tick's notification
            // For example, with a 600 s ride started at 10:05:30 the title shows 10:15. At 10:06 a
            // recomputed arrival would show 10:16, but the title must still show 10:15.
            assertEquals(title, NotificationCompat.getContentTitle(notifications.getNotification(2003)).toString());
            ride.destroy();
        } finally {
            UalabeeUser.getInstance().setLocation(null);
            // Restores the remote-config defaults so the two values set above don't carry over
            // into other tests.
            Launcher.await(com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults));
        }
    }

    /** The moto-taxi option of the results, opened and asked for, then taken by a driver: the ride service started. */
    private ServiceController<MotoTaxiTripService> acceptedRideOfTheMotoTaxiOption(String rideId) throws Exception {
        // The search screen for the usual two stops, planned by the screen itself.
        Activity results = Robolectric.buildActivity(SearchResultsActivity.class, new Intent(app, SearchResultsActivity.class)
                .putExtra("extra-config-ciudad", city).putExtra("position-a", TripPlanningTest.PLAZA)
                .putExtra("position-b", TripPlanningTest.UNIVERSIDAD)).setup().get();
        RecyclerView list = results.findViewById(R.id.search_results_list);
        String moto = app.getString(R.string.plan_result_mototaxi);
        // The moto-taxi row appears only after the planner answers, so the test waits for it.
        TripPlanningTest.until(() -> TripPlanningTest.texts(list, R.id.search_result_title).contains(moto));
        Steps.row(list, R.id.search_result_title, moto).performClick();
        Intent opened = TripPlanningTest.nextStarted(results);
        // Result type 9 is the moto-taxi option; TripPlanningTest asserts 0 for transit and 1 for
        // the car option.
        assertEquals(9, opened.getIntExtra("result-type", -1));
        // The details screen is created from the opened intent before the push is handled.
        Robolectric.buildActivity(SearchResultDetailsActivity.class, opened).setup();

        // The push FCM delivers when a driver takes the ride.
        Robolectric.buildService(UalabeeMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .setData(Map.of("action", "taxi_ride_accepted", "driver_display_name", "Rosa", "vehicle_plate", "AB123CD",
                        "driver_lat", "-31.40", "driver_lng", "-64.17", "taxi_ride_id", rideId)).build());
        ServiceController<MotoTaxiTripService> ride =
                Robolectric.buildService(MotoTaxiTripService.class, shadowOf(app).getNextStartedService()).create();
        // The ride service's start command runs here, before it is handed back, so callers can
        // read its foreground notification straight away.
        ride.startCommand(0, 1);
        return ride;
    }

    // ---- rules and branches ----

    @Test
    public void tripStepsWalkWaitRideWalk() throws Exception {
        // Step arguments are built from the trip alone, with empty lists, index 0 and false for
        // the other parameters.
        android.os.Bundle args = SearchResultDetailsActivity.createArguments(trip, new ArrayList<>(), 0, new ArrayList<>(), false);
        java.util.List<?> steps = SearchResultDetailsActivity.getStepsList(args, app);
        // Four steps come from three legs: a wait step is inserted before the ride, giving walk,
        // wait, ride, walk.
        assertEquals(4, steps.size());
        assertTrue(steps.get(0) instanceof SearchResultDetailsActivity.LegNotifStep);
        assertTrue(steps.get(1) instanceof SearchResultDetailsActivity.WaitNotifStep);
        assertTrue(steps.get(2) instanceof SearchResultDetailsActivity.LegNotifStep);
        assertTrue(steps.get(3) instanceof SearchResultDetailsActivity.LegNotifStep);
        SearchResultDetailsActivity.WaitNotifStep wait = (SearchResultDetailsActivity.WaitNotifStep) steps.get(1);
        // The wait is at stop C1, Plaza San Martín, where line A is boarded.
        assertEquals("C1", wait.getStop().getStopId());
        assertEquals(app.getString(R.string.trip_wait_at, "Plaza San Martín"), wait.getTitle());
        // The ride step's description names the stop where the user gets off.
        assertEquals(app.getString(R.string.trip_get_off_at, "Ciudad Universitaria"),
                ((SearchResultDetailsActivity.LegNotifStep) steps.get(2)).getDesc());
    }
}
