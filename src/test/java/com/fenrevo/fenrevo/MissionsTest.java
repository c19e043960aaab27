/*
 * Checks the missions screen against the Firestore back end: which action each mission row shows,
 * what tapping it does, and what a claim writes to the user's documents. setUp signs out, loads
 * the city and calls progress(), which replaces the stored missions with those of the
 * global/maintenance/missions collection plus a progress value for each. Each test then signs in
 * (by e-mail or as a guest), opens MissionsActivity with the city as an extra and waits for both
 * rows. It taps a row and checks the documents it reads back, or the activity the screen started.
 * Progress must be stored before open(), and a test that changes it calls progress() again before
 * opening.
 */
package com.fenrevo.fenrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrevo.fenrevo.activities.LoginActivity;
import com.fenrevo.fenrevo.activities.MissionsActivity;
import com.fenrevo.fenrevo.activities.RouteDetailsActivity;
import com.fenrevo.fenrevo.activities.RoutesActivity;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Mission;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.microsoft.clarity.d5.l0;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pe.treep.app.R;

/** Missions: progress, claiming the reward through the claimMissionRewards function, starting a mission. */
@RunWith(RobolectricTestRunner.class)
public class MissionsTest {
    /**
     * The row titles as the screen shows them; rows are found by these exact texts, so they must
     * match the displayed titles.
     */
    private static final String FAV_PLACE = "Guarda un lugar favorito", LINE = "Consulta el recorrido de una línea";
    private Application app;
    private ConfigCiudad city;

    @Before
    public void setUp() throws Exception {
        // A user left signed in by an earlier test would otherwise own this test's claims.
        FirebaseAuth.getInstance().signOut();
        app = RuntimeEnvironment.getApplication();
        city = Steps.city(app);
        // By default the favourite-place mission has progress 1 and every other mission 0, so
        // guestMustSignInToClaim finds it complete without saving any place.
        progress(Map.of("add_fav_place", 1));
    }

    /** The missions as the map stores them on the device, with the user's progress on each. */
    private void progress(Map<String, Integer> done) throws Exception {
        // The query is awaited here on the test thread; the thread below only iterates the
        // snapshot it returned.
        QuerySnapshot missions = Launcher.await(FirebaseFirestore.getInstance().collection("global/maintenance/missions").get());
        // The stores run on their own thread, and join() keeps the caller waiting until every
        // mission is written, so a screen opened afterwards finds them.
        Thread store = new Thread(() -> {
            // Old rows are deleted first, so each call replaces the progress of the one before it
            // instead of adding to it.
            l0.Y(app).missionDao().deleteAll();
            for (QueryDocumentSnapshot doc : missions) {
                Mission mission = new Mission(doc);
                // Missions missing from done get 0; with Map.of("add_fav_place", 1), add_fav_place
                // gets 1 and the line mission gets 0.
                mission.setCurrent_progress_value(done.getOrDefault(doc.getId(), 0));
                l0.Y(app).missionDao().g(mission);
            }
        });
        store.start();
        store.join();
    }

    private MissionsActivity open() throws Exception {
        MissionsActivity missions = Robolectric.buildActivity(MissionsActivity.class,
                new Intent(app, MissionsActivity.class).putExtra("extra-config-ciudad", city)).setup().get();
        // open() returns only once exactly two titles are listed, so the seeded collection must
        // hold two missions.
        Steps.until("missions listed", () -> Steps.texts(list(missions), R.id.mission_title).size() == 2);
        return missions;
    }

    private static RecyclerView list(MissionsActivity missions) {
        return missions.findViewById(R.id.missions_list);
    }

    /**
     * Returns "" while the title is not listed yet instead of failing, so Steps.until conditions
     * can poll it before the rows bind.
     */
    private static String action(MissionsActivity missions, String title) {
        return Steps.texts(list(missions), R.id.mission_title).contains(title)
                ? ((android.widget.TextView) Steps.row(list(missions), R.id.mission_title, title).findViewById(R.id.mission_action)).getText().toString()
                : "";
    }

    private static DocumentSnapshot doc(String path) throws Exception {
        return Launcher.await(FirebaseFirestore.getInstance().document(path).get());
    }

    // ---- job ----

    @Test
    public void savingAFavouritePlaceCompletesItsMissionWhoseClaimAddsItsPoints() throws Exception {
        String uid = Steps.signIn(app, "viajera");
        // The score starts at 95. The checks below expect 105 and level_2 after the claim, a
        // reward of 10 points that takes the user past level_1.
        FirebaseFirestore.getInstance().document("users/" + uid).update("score", 95L, "level", "level_1");
        // Progress is reset to 0, so the mission can only be completed by the place saved below.
        progress(Map.of());
        com.fenrevo.fenrevo.objects.CityData.getInstance().initialize(city);
        Launcher.await(com.fenrevo.fenrevo.objects.FavPlace.saveFavPlace("Plaza", new com.google.android.gms.maps.model.LatLng(-31.4128, -64.2001), "other", "Plaza", app));
        MissionsActivity missions = open();
        // The claim text appears only once the screen reflects the saved place.
        Steps.until("completed mission offers its reward", () -> action(missions, FAV_PLACE).equals(app.getString(R.string.mission_claim)));

        // Tapping a completed, unclaimed mission claims its reward.
        Steps.row(list(missions), R.id.mission_title, FAV_PLACE).performClick();

        Steps.until("mission shown claimed", () -> action(missions, FAV_PLACE).equals(app.getString(R.string.mission_claimed)));
        assertEquals(Long.valueOf(105), doc("users/" + uid).getLong("score"));
        assertEquals("level_2", doc("users/" + uid).getString("level"));
        // Each claim is stored in global/users/mission_progress/{uid} as a map carrying the
        // mission's id; here the list holds one, at index 0.
        List<?> claimed = (List<?>) doc("global/users/mission_progress/" + uid).get("claimed_missions");
        assertEquals("add_fav_place", ((Map<?, ?>) claimed.get(0)).get("mission_id"));
    }

    // ---- rules ----

    @Test
    public void missionClaimedBeforeIsShownClaimedAndCannotBeClaimedAgain() throws Exception {
        String uid = Steps.signIn(app, "viajera");
        Map<String, Object> claim = new HashMap<>();
        claim.put("mission_id", "add_fav_place");
        // The earlier claim holds only mission_id, which is all the screen needs to show the
        // mission as claimed.
        FirebaseFirestore.getInstance().document("global/users/mission_progress/" + uid).set(Map.of("claimed_missions", List.of(claim)));
        MissionsActivity missions = open();
        Steps.until("shown claimed", () -> action(missions, FAV_PLACE).equals(app.getString(R.string.mission_claimed)));

        Steps.row(list(missions), R.id.mission_title, FAV_PLACE).performClick();
        // One idle pass gives any claim the tap might start a chance to run before the checks
        // below.
        Launcher.idle();

        // The user document was never given a score, so a null score shows that no reward was
        // added.
        assertNull(doc("users/" + uid).getLong("score"));
        assertNull(shadowOf(missions).getNextStartedActivity());
    }

    @Test
    public void unfinishedMissionOpensTheScreenWhereItIsDone() throws Exception {
        String uid = Steps.signIn(app, "viajera");
        MissionsActivity missions = open();
        // The line mission has progress 0, so its row offers to start it.
        assertEquals(app.getString(R.string.mission_start), action(missions, LINE));

        Steps.row(list(missions), R.id.mission_title, LINE).performClick();

        // Starting a mission opens the screen where it is done (the lines list) and carries the
        // city along, with no points awarded.
        Intent next = shadowOf(missions).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("extra-config-ciudad"));
        assertNull(doc("users/" + uid).getLong("score"));

        // Opening a line's details there is the mission's step.
        RoutesActivity lines = Robolectric.buildActivity(RoutesActivity.class, next).setup().get();
        RecyclerView routes = lines.findViewById(R.id.routes_list);
        Steps.until("lines listed", () -> Steps.texts(routes, R.id.route_short_name).contains("27"));
        Steps.row(routes, R.id.route_short_name, "27").performClick();
        // Building RouteDetailsActivity from the intent the list started plays the step through.
        Robolectric.buildActivity(RouteDetailsActivity.class, shadowOf(lines).getNextStartedActivity()).setup();
        // A new missions screen reads the stored progress again.
        MissionsActivity again = open();
        Steps.until("mission done", () -> action(again, LINE).equals(app.getString(R.string.mission_claim)));
    }

    @Test
    public void guestMustSignInToClaim() throws Exception {
        // An anonymous sign-in makes the user a guest.
        Launcher.await(FirebaseAuth.getInstance().signInAnonymously());
        MissionsActivity missions = open();
        Steps.until("completed mission offers its reward", () -> action(missions, FAV_PLACE).equals(app.getString(R.string.mission_claim)));

        Steps.row(list(missions), R.id.mission_title, FAV_PLACE).performClick();

        // A guest's tap opens the login screen instead of claiming, and the row keeps offering the
        // claim.
        assertEquals(LoginActivity.class.getName(), shadowOf(missions).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.mission_claim), action(missions, FAV_PLACE));
    }
}
