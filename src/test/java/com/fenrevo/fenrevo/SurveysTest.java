/*
 * Tests the transport-type survey and the vehicle occupancy survey through their screens, with
 * answers read back from default preferences, toasts and the notification manager. setUp signs
 * out, loads city 1's config and opens the default preferences, so a test that wants a user signs
 * in through Steps.signIn. The transport survey opens with the city config and the JSON items
 * awaited from z.b(1); choose taps an option by its exact text and send submits. Occupancy tests
 * first run riding, which searches trips between two points, keeps a leg of route "102", and sets
 * l0's fields and a location. Then openOccupancySurvey hands that leg to the screen as if a
 * notification had opened it.
 */
package com.fenrevo.fenrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.activities.OccupancySurveyActivity;
import com.fenrevo.fenrevo.activities.SurveyTransportType;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Leg;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.tasks.TripPlanner;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.microsoft.clarity.c5.z;
import com.microsoft.clarity.d5.l0;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;

import pe.treep.app.R;

/** The transport-type survey (users/setTransportTypes) and the vehicle occupancy survey (tripMode/setVehiclePassengerCrowd). */
@RunWith(RobolectricTestRunner.class)
public class SurveysTest {
    private Application app;
    private ConfigCiudad city;
    private SharedPreferences prefs;
    /** The leg of line A the trip mode is following (see riding). */
    private Leg riddenLeg;

    @Before
    public void setUp() throws Exception {
        // Signing out here leaves skippingTheSurveyCountsTheSkipAndLeavesItPending with nobody
        // signed in; the other tests sign in a fresh account.
        FirebaseAuth.getInstance().signOut();
        app = RuntimeEnvironment.getApplication();
        city = Steps.city(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The transport-type survey of city 1, opened as the map opens it. */
    private SurveyTransportType openTransportSurvey() throws Exception {
        // The items are awaited and passed as a JSON string next to the city config, in the extras
        // the screen reads.
        JSONArray items = Launcher.await(z.b(1));
        return Robolectric.buildActivity(SurveyTransportType.class, new Intent(app, SurveyTransportType.class)
                .putExtra("extra-config-ciudad", city).putExtra("extra-survey-items", items.toString())).setup().get();
    }

    /** Taps the survey option that reads [text]. */
    private static void choose(SurveyTransportType survey, String text) {
        // Steps.rows lays the list out at 1080x4000 first, so the option rows exist as children.
        for (View row : Steps.rows(survey.findViewById(R.id.survey_options))) {
            ViewGroup options = row.findViewById(R.id.survey_group_options);
            for (int i = 0; i < options.getChildCount(); i++) {
                // Matches an option's whole text with contentEquals, so "Auto" does not match a
                // longer label that merely contains it.
                if (text.contentEquals(((TextView) options.getChildAt(i)).getText())) {
                    options.getChildAt(i).performClick();
                    Launcher.idle();
                    return;
                }
            }
        }
        // Reached only when no row holds an option with that exact text.
        throw new AssertionError("no option " + text);
    }

    private static void send(SurveyTransportType survey) {
        survey.findViewById(R.id.survey_send).performClick();
        Launcher.idle();
    }

    // ---- jobs ----

    @Test
    public void transportTypeAnswersAreSentAndTheSurveyIsDone() throws Exception {
        Steps.signIn(app, "viajera");
        SurveyTransportType survey = openTransportSurvey();

        choose(survey, "Moto");
        choose(survey, "Bicicleta");
        send(survey);

        // Sending finishes the screen asynchronously, so the looper is run until it closes.
        Steps.until("survey done", survey::isFinishing);
        assertEquals(app.getString(R.string.thanks_answer_survey), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("was-transport-type-survey-completed", false));
        String answers = prefs.getString("transport-type-survey-answers", "");
        // The stored answers string must hold both "102" and "103" after choosing two options; it
        // is also the failure message.
        assertTrue(answers, answers.contains("102") && answers.contains("103"));
    }

    @Test
    public void crowdLevelOfTheVehicleIsSentAndTheSurveyNotificationCleared() throws Exception {
        Steps.signIn(app, "viajera");
        riding();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 2001 first, so its removal after a successful answer can be checked.
        notifications.notify(2001, new NotificationCompat.Builder(app, "misc").setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle("¿Qué tan lleno va?").build());
        OccupancySurveyActivity survey = openOccupancySurvey();
        // The header uses R.string.line formatted with "A".
        assertEquals(app.getString(R.string.line, "A"), ((TextView) survey.findViewById(R.id.occupancy_line)).getText().toString());

        // Picks the row whose title equals occupancy_item_title_4, then submits.
        Steps.row(survey.findViewById(R.id.occupancy_options), R.id.occupancy_option_title, app.getString(R.string.occupancy_item_title_4)).performClick();
        survey.findViewById(R.id.occupancy_submit).performClick();

        Steps.until("survey done", survey::isFinishing);
        assertEquals(app.getString(R.string.successfully_registered), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(notifications).getNotification(2001));
    }

    @Test
    public void crowdLevelIsSentWhileTheDeviceLocationIsUnknown() throws Exception {
        Steps.signIn(app, "viajera");
        riding();
        // riding sets a location, so it is cleared afterwards to test a submission with none.
        UalabeeUser.getInstance().setLocation(null);
        OccupancySurveyActivity survey = openOccupancySurvey();

        Steps.row(survey.findViewById(R.id.occupancy_options), R.id.occupancy_option_title, app.getString(R.string.occupancy_item_title_2)).performClick();
        survey.findViewById(R.id.occupancy_submit).performClick();

        Steps.until("survey done", survey::isFinishing);
        assertEquals(app.getString(R.string.successfully_registered), ShadowToast.getTextOfLatestToast());
    }

    /** What the trip mode knows while the user rides line A from Plaza San Martín: the leg, the closest stop, the position. */
    private void riding() throws Exception {
        LatLng plaza = new LatLng(-31.41665, -64.1839), universidad = new LatLng(-31.437, -64.1895);
        // Takes the next Monday strictly after today in Córdoba time, even when today is a Monday,
        // at 10:00:00.000, as epoch milliseconds; findTrips receives it as a double.
        long monday10 = ZonedDateTime.now(ZoneId.of("America/Argentina/Cordoba")).with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                .withHour(10).withMinute(0).withSecond(0).withNano(0).toInstant().toEpochMilli();
        Bundle found = Launcher.await(TripPlanner.Companion.findTrips(app, 1000, plaza, universidad, new ArrayList<>(city.getTransportTypes()),
                true, 0, "-1f", 1, -1f, null, null, (double) monday10, false, "test"));
        Leg bus = null;
        // Scans the secondary legs of every result in "from_to_routes" and keeps the first with
        // route id "102".
        for (Object result : found.getParcelableArrayList("from_to_routes")) {
            for (Leg leg : ((CommonResult) result).getSecondaryLegs()) if (bus == null && "102".equals(leg.getRouteId())) bus = leg;
        }
        // l0's fields are set after the trip search and before the survey opens; the Stop with id
        // "C1" goes into l0.u.
        l0.r = null;
        l0.x = new Intent(app, MapsActivity.class);
        l0.d_3 = 1;
        Stop closest = new Stop();
        closest.setStopId("C1");
        l0.u = closest;
        Location at = new Location("gps");
        at.setLatitude(plaza.latitude);
        at.setLongitude(plaza.longitude);
        // The fix is at the starting point and stamped with the current time.
        at.setTime(System.currentTimeMillis());
        UalabeeUser.getInstance().setLocation(at);
        // Checked after the state is set; riddenLeg is assigned only when a leg was found.
        assertNotNull("no trip on line A", bus);
        riddenLeg = bus;
    }


    /** Opened from the occupancy survey notification, which carries the leg being ridden. */
    private OccupancySurveyActivity openOccupancySurvey() {
        // The leg travels in "extra-current-leg", and "extra-started-from" is "notification".
        return Robolectric.buildActivity(OccupancySurveyActivity.class, new Intent(app, OccupancySurveyActivity.class)
                .putExtra("extra-current-leg", riddenLeg).putExtra("extra-started-from", "notification")).setup().get();
    }

    // ---- rules ----

    @Test
    public void carNeedsItsFuelAndNothingChosenIsNotSent() throws Exception {
        Steps.signIn(app, "viajera");
        SurveyTransportType survey = openTransportSurvey();

        // Sending with nothing chosen only raises the please_select_one_or_more_options toast.
        send(survey);
        assertEquals(app.getString(R.string.please_select_one_or_more_options), ShadowToast.getTextOfLatestToast());
        choose(survey, "Auto");
        send(survey);
        // Choosing "Auto" without a fuel gives please_select_fuel_type, and the survey stays open.
        assertEquals(app.getString(R.string.please_select_fuel_type), ShadowToast.getTextOfLatestToast());
        assertFalse(survey.isFinishing());
        choose(survey, "GNC");
        send(survey);

        Steps.until("survey done", survey::isFinishing);
        // After "GNC" is chosen, the stored answers carry "transport_type_fuel_id":2.
        assertTrue(prefs.getString("transport-type-survey-answers", "").contains("\"transport_type_fuel_id\":2"));
    }

    @Test
    public void skippingTheSurveyCountsTheSkipAndLeavesItPending() throws Exception {
        SurveyTransportType survey = openTransportSurvey();

        // No sign-in is needed; skipping works through preferences alone.
        survey.findViewById(R.id.survey_skip).performClick();

        // Checked without idling, so the skip finishes the screen within the click.
        assertTrue(survey.isFinishing());
        // A first skip counts 1, stamps a positive timestamp and leaves the completed flag false.
        assertEquals(1, prefs.getInt("count-transport-type-skipped", 0));
        assertTrue(prefs.getLong("transport-type-survey-timestamp", 0) > 0);
        assertFalse(prefs.getBoolean("was-transport-type-survey-completed", false));
    }

    @Test
    public void occupancyIsOnlySentOnceALevelIsChosen() throws Exception {
        Steps.signIn(app, "viajera");
        riding();
        OccupancySurveyActivity survey = openOccupancySurvey();

        // Submits with no crowd level chosen; the please_select_an_option toast appears and the
        // screen stays.
        survey.findViewById(R.id.occupancy_submit).performClick();
        Launcher.idle();

        assertEquals(app.getString(R.string.please_select_an_option), ShadowToast.getTextOfLatestToast());
        assertFalse(survey.isFinishing());
    }
}
