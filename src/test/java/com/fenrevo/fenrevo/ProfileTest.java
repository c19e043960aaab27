/*
 * Drives the profile, ranking and statistics screens under Robolectric against the Firestore and
 * API data the run provides. Each test either writes its own users, levels or trip heartbeats, or
 * relies on users already stored for the city. It then opens a screen with an intent carrying
 * "extra-config-ciudad", waits until that screen's progress view is gone, and checks the shown
 * texts or the next activity the screen started. setUp signs out first, so a profile counts as the
 * viewer's own only when a test signs in itself.
 */
package com.fenrevo.fenrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.activities.UserProfileActivity;
import com.fenrevo.fenrevo.activities.UserProfileStatisticsActivity;
import com.fenrevo.fenrevo.activities.UserRankingActivity;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Level;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.microsoft.clarity.L4.h;
import com.microsoft.clarity.d5.l0;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pe.treep.app.R;

/** A user's public profile, the ranking and the travel statistics, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private Application app;
    private ConfigCiudad city;

    @Before
    public void setUp() throws Exception {
        // Signing out before each test stops a user signed in by an earlier test from making a
        // viewed profile their own, which would show profile_own_options.
        FirebaseAuth.getInstance().signOut();
        app = RuntimeEnvironment.getApplication();
        // The city config is read once per test and passed in "extra-config-ciudad" to every
        // screen opened here.
        city = Steps.city(app);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setClass points the caller's intent at the screen, so tests supply only extras, or an
        // action and data. setup() takes the activity through create, start and resume before any
        // view is looked up.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView, and
        // NullPointerException if no view under root has that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String user(String nickname, long score, String level) {
        // A random uid keeps users written by different tests from colliding, so the "users/"
        // document never exists beforehand.
        String uid = "u-" + UUID.randomUUID();
        Map<String, Object> doc = new HashMap<>();
        doc.put("nickname", nickname);
        doc.put("score", score);
        doc.put("level", level);
        FirebaseFirestore.getInstance().document("users/" + uid).set(doc);
        return uid;
    }

    // ---- jobs ----

    @Test
    public void profileShowsTheUsersPublicData() throws Exception {
        String uid = user("ana_viaja", 320, "level_3");
        Map<String, Object> badge = new HashMap<>();
        badge.put("name", "Moderadora");
        badge.put("picture_uri", "");
        FirebaseFirestore.getInstance().document("users/" + uid).update("special_user_details", badge);

        UserProfileActivity profile = open(UserProfileActivity.class,
                new Intent().putExtra("extra-user-id", uid).putExtra("extra-config-ciudad", city));
        // Polls until profile_loading is GONE, which this test takes as the sign that the user
        // document has been read and shown.
        Steps.until("profile loaded", () -> profile.findViewById(R.id.profile_loading).getVisibility() == View.GONE);

        assertEquals("ana_viaja", text(profile.getWindow().getDecorView(), R.id.profile_nickname));
        // The expected text is built from the same string resource with the long 320L, the value
        // written into the document.
        assertEquals(app.getString(R.string.profile_score, 320L), text(profile.getWindow().getDecorView(), R.id.score_text));
        assertEquals("Moderadora", text(profile.getWindow().getDecorView(), R.id.profile_user_type_name));
        // The viewer is signed out, so the viewed user is not them and the own-profile options
        // stay hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_own_options).getVisibility());
    }

    @Test
    public void rankingListsTheCitysBestUsersOnThePodium() throws Exception {
        // Writes no users itself; it relies on ana_viaja, brunobus and diego_ruta already being
        // stored for the city, ranked in that order.
        UserRankingActivity ranking = open(UserRankingActivity.class, new Intent().putExtra("extra-config-ciudad", city));
        Steps.until("ranking loaded", () -> ranking.findViewById(R.id.ranking_progress).getVisibility() == View.GONE);

        assertEquals("ana_viaja", text(ranking.findViewById(R.id.podium_1), R.id.profile_nickname));
        assertEquals("brunobus", text(ranking.findViewById(R.id.podium_2), R.id.profile_nickname));
        assertEquals("diego_ruta", text(ranking.findViewById(R.id.podium_3), R.id.profile_nickname));
        // Tapping the first podium picture must start UserProfileActivity. The fixed id "u-ana"
        // shows the podium passes the stored document id of the seeded user.
        ranking.findViewById(R.id.podium_1).findViewById(R.id.profile_picture).performClick();
        Intent profile = shadowOf(ranking).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u-ana", profile.getStringExtra("extra-user-id"));
    }

    @Test
    public void statisticsShowTheDistanceTravelledByLine() throws Exception {
        // A random search id makes the two beats this test's own trip.
        String trip = "stats-" + UUID.randomUUID();
        heartbeat(trip, -31.41665, -64.1839, 0);
        // The beats are ten minutes apart, at now−3,600,000 and now−3,000,000 ms, at different
        // coordinates, so the trip covers a non-zero distance.
        heartbeat(trip, -31.437, -64.1895, 600_000);

        UserProfileStatisticsActivity stats = open(UserProfileStatisticsActivity.class, new Intent().putExtra("extra-config-ciudad", city));
        Steps.until("statistics loaded", () -> stats.findViewById(R.id.statistics_progress).getVisibility() == View.GONE);

        // The whole list goes into the failure message, so a miss shows which route names were
        // listed.
        List<String> lines = Steps.texts(stats.findViewById(R.id.statistics_routes), R.id.statistics_route_name);
        assertTrue(lines.toString(), lines.contains("10"));
        for (int id : new int[]{R.id.statistics_total_km, R.id.statistics_transit_km, R.id.statistics_co2, R.id.statistics_minutes}) {
            // Each of the four totals must contain no "null"; the shown text is the failure
            // message.
            assertFalse(text(stats.getWindow().getDecorView(), id), text(stats.getWindow().getDecorView(), id).contains("null"));
        }
    }

    /** A heartbeat of a trip on line 10 of city 1, as the trip mode sends them. */
    private static void heartbeat(String search, double lat, double lng, long after) throws Exception {
        // The timestamp is now minus one hour plus after. search is used as both search_uuid and
        // trip_id, which ties the beats to one trip.
        JSONObject beat = new JSONObject().put("city_id", 1).put("search_uuid", search).put("lat", lat).put("lng", lng)
                .put("timestamp", System.currentTimeMillis() - 3_600_000L + after).put("route_id", "101").put("trip_id", search);
        // POSTs the beat, wrapped under "trip_heartbeat", to tripMode/pushTripHeartbeat appended
        // to h.g().
        h.r(h.g() + "tripMode/pushTripHeartbeat", new JSONObject().put("trip_heartbeat", beat), "POST", 1, null);
    }

    // ---- rules ----

    @Test
    public void knownLevelShowsItsNameAndProgressAndOwnProfileLeadsToRankingAndStatistics() throws Exception {
        // l0.k is emptied and then refilled with one Level per document in
        // global/maintenance/levels. It then holds exactly the stored levels and no entries left
        // by an earlier test.
        l0.k.clear();
        for (DocumentSnapshot level : Launcher.await(FirebaseFirestore.getInstance().collection("global/maintenance/levels").get()).getDocuments()) {
            l0.k.add(new Level(level));
        }
        // Signs in and profiles that same uid, so the opened profile is the viewer's own.
        String uid = Steps.signIn(app, "viajera");
        FirebaseFirestore.getInstance().document("users/" + uid).update("score", 180L, "level", "level_2");

        UserProfileActivity profile = open(UserProfileActivity.class,
                new Intent().putExtra("extra-user-id", uid).putExtra("extra-config-ciudad", city));
        Steps.until("profile loaded", () -> profile.findViewById(R.id.profile_loading).getVisibility() == View.GONE);

        View root = profile.getWindow().getDecorView();
        assertEquals("Viajero", text(root, R.id.level_text));
        // Expects the progress text for score 180 against 250 for level_2. The 250 must agree with
        // the levels loaded above.
        assertEquals(app.getString(R.string.profile_level_progress, 180L, 250L), text(root, R.id.profile_level_progress_text));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_own_options).getVisibility());
        profile.findViewById(R.id.profile_ranking).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // statistics start.
        assertEquals(UserRankingActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(R.id.profile_statistics).performClick();
        assertEquals(UserProfileStatisticsActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownUserIsReportedNotFound() {
        UserProfileActivity profile = open(UserProfileActivity.class,
                new Intent().putExtra("extra-user-id", "u-nadie").putExtra("extra-config-ciudad", city));
        // No document exists for "u-nadie". idle lets the failed lookup finish and the toast
        // appear before the toast is read.
        Launcher.idle();
        assertEquals(app.getString(R.string.profile_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void globalRankingListsUsersOfEveryCity() throws Exception {
        UserRankingActivity ranking = open(UserRankingActivity.class, new Intent().putExtra("extra-config-ciudad", city));
        Steps.until("city ranking loaded", () -> ranking.findViewById(R.id.ranking_progress).getVisibility() == View.GONE);

        // After the city ranking has loaded, the toggle switches to the global ranking, and the
        // test waits again for ranking_progress to be GONE.
        ranking.findViewById(R.id.ranking_global_toggle).performClick();
        Steps.until("global ranking loaded", () -> ranking.findViewById(R.id.ranking_progress).getVisibility() == View.GONE);

        // In the global ranking carla.aqp outranks ana_viaja, who topped the city podium.
        assertEquals("carla.aqp", text(ranking.findViewById(R.id.podium_1), R.id.profile_nickname));
        assertEquals("ana_viaja", text(ranking.findViewById(R.id.podium_2), R.id.profile_nickname));
        RecyclerView rest = ranking.findViewById(R.id.ranking_list);
        // ranking_list holds the places after the podium's three, so its first nickname is fourth
        // overall.
        assertEquals("diego_ruta", Steps.texts(rest, R.id.profile_nickname).get(0));
    }

    @Test
    public void linksToRankingAndStatisticsSendGuestsToTheMapWithALoginInvite() throws Exception {
        // An anonymous sign-in makes the viewer a guest.
        Launcher.await(FirebaseAuth.getInstance().signInAnonymously());
        for (Class<? extends Activity> screen : List.of(UserRankingActivity.class, UserProfileStatisticsActivity.class)) {
            // Each screen is opened as a VIEW intent with a link. For a guest, it must start
            // MapsActivity with extra-show-login-invite set and finish itself.
            Activity opened = open(screen, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/ranking")));
            Intent next = shadowOf(opened).getNextStartedActivity();
            assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("extra-show-login-invite", false));
            assertTrue(opened.isFinishing());
        }
    }
}
