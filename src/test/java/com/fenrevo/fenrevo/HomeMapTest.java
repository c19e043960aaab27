package com.fenrevo.fenrevo;

import static com.fenrevo.fenrevo.MapScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.fenrevo.fenrevo.activities.LoginActivity;
import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.activities.PermissionsRequestActivity;
import com.fenrevo.fenrevo.activities.PlacePickerActivity;
import com.fenrevo.fenrevo.activities.SearchPreviewActivity;
import com.fenrevo.fenrevo.activities.WebViewActivity;
import com.fenrevo.fenrevo.objects.ConnectionHeartbeat;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Stop;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.standin.MapRendererStandIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.microsoft.clarity.L4.h;
import com.microsoft.clarity.d5.l0;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pe.treep.app.R;

/** The home map: the city's stops, the user's favourite places, and the links it routes (handleIntent). */
@RunWith(RobolectricTestRunner.class)
public class HomeMapTest {

    @Before
    public void signedOut() throws Exception {
        fresh();
    }

    /** Job: with terms accepted and a city chosen, the start reaches the map, which shows the city's stops from the API. */
    @Test
    public void startShowsTheCityStopsOnTheMap() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(PermissionsRequestActivity.Companion.tosAcceptedKey(), true)
                .putBoolean(PermissionsRequestActivity.Companion.permissionsRequestedKey(), true).apply();
        chooseCity();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        MapsActivity map = (MapsActivity) Launcher.next(splash);
        GoogleMap googleMap = MapRendererStandIn.newMap(map, map.getWindow().getDecorView());
        map.onMapReady(googleMap);

        List<Stop> stops = until(() -> tags(googleMap, Stop.class).isEmpty() ? null : tags(googleMap, Stop.class));
        Set<String> ids = new HashSet<>();
        for (Stop stop : stops) ids.add(stop.getStopId());
        assertEquals(Set.of("C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8"), ids);
    }

    /** Job: a signed-in user's places (home in global/users/saved_places, named ones in users/{uid}/places) are the favourites. */
    @Test
    public void savedPlacesOfTheUserAreTheFavourites() throws Exception {
        chooseCity();
        String uid = signIn("ana@example.com", true);
        Map<String, Object> home = new HashMap<>();
        home.put("city_id", 1);
        home.put("user_id", uid);
        home.put("type", "home");
        home.put("address", "Avenida Colón 100");
        home.put("location", new GeoPoint(-31.41, -64.19));
        Launcher.await(l0.h0().collection("/global/users/saved_places").add(home));
        Map<String, Object> gym = new HashMap<>();
        gym.put("name", "Gimnasio");
        gym.put("city_id", "1");
        gym.put("location", new GeoPoint(-31.42, -64.18));
        Launcher.await(l0.h0().collection("users/" + uid + "/places").add(gym));

        MapsActivity map = openMap(new Intent());
        FavPlace named = until(() -> map.getFavPlaceByType("saved_place"));
        assertEquals("Gimnasio", named.getName());
        FavPlace saved = until(() -> new GeoPoint(-31.41, -64.19).equals(map.getFavPlaceByType("home").getLocation()) ? map.getFavPlaceByType("home") : null);
        assertNotNull("home not listed: " + map.favPlaces, saved);
        assertEquals(map.favPlaces.size(), map.placesAdapter.getItemCount());
    }

    /** Job: a ualabee://add_fav_place link reaches the map (manifest), which opens the place picker to add a favourite. */
    @Test
    public void addFavPlaceLinkOpensThePlacePicker() throws Exception {
        chooseCity();
        signIn("ana@example.com", true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ualabee://add_fav_place"));
        ResolveInfo target = app().getPackageManager().resolveActivity(link, 0);
        assertEquals(MapsActivity.class.getName(), target.activityInfo.name);

        MapsActivity map = openMap(link);
        ShadowActivity.IntentForResult picker = started(map, PlacePickerActivity.class);
        assertEquals(5, picker.requestCode);
        assertEquals("add_place_placeholder", picker.intent.getStringExtra("extra-place-type"));
    }

    /** Job: a signed-in user sees their own card on the map (picture, level, score), not the sign-in invite. */
    @Test
    public void signedInUserSeesTheirCard() throws Exception {
        chooseCity();
        signIn("ana@example.com", true);
        MapsActivity map = openMap(new Intent());
        run(2000);
        assertEquals(View.VISIBLE, map.findViewById(R.id.user_card).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.login_card).getVisibility());
    }

    /** Job: the NPS survey's send button waits for a score. */
    @Test
    public void npsSurveySendsOnlyWithAScore() throws Exception {
        chooseCity();
        openMap(new Intent().putExtra("nps_request", true));
        Dialog nps = ShadowDialog.getLatestDialog();
        assertFalse(nps.findViewById(R.id.send_button).isEnabled());
        nps.findViewById(R.id.chip_9).performClick();
        assertTrue(nps.findViewById(R.id.send_button).isEnabled());
    }

    /** Job: the ualabee://share_app link opens the share sheet with a short invite link. */
    @Test
    public void shareAppLinkOpensTheShareSheet() throws Exception {
        chooseCity();
        signIn("ana@example.com", true);
        MapsActivity map = openMap(new Intent(Intent.ACTION_VIEW, Uri.parse("ualabee://share_app")));
        Intent chooser = until(() -> {
            for (Intent next; (next = shadowOf(map).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(next.getAction())) return next;
            }
            return null;
        });
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(" " + app().getString(R.string.domain_uri_prefix) + "/"));
    }

    /** Job: "Premios" in the bottom bar opens the city's ticket rewards page, which the server serves. */
    @Test
    public void rewardsItemOpensTheRewardsPage() throws Exception {
        chooseCity();
        signIn("ana@example.com", true);
        MapsActivity map = openMap(new Intent());
        ((BottomNavigationView) map.findViewById(R.id.home_bottom_navigation)).setSelectedItemId(1000);
        Intent web = started(map, WebViewActivity.class).intent;
        HttpURLConnection page = (HttpURLConnection) new URL(web.getStringExtra("url")).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Premios en"));
    }

    /** Job: in a city with a marketplace (Córdoba), the bottom bar's market item opens the marketplace page the server serves. */
    @Test
    public void marketItemOpensTheMarketplacePage() throws Exception {
        chooseCity();
        signIn("ana@example.com", true);
        MapsActivity map = openMap(new Intent());
        ((BottomNavigationView) map.findViewById(R.id.home_bottom_navigation)).setSelectedItemId(R.id.market_option);
        Intent web = started(map, WebViewActivity.class).intent;
        HttpURLConnection page = (HttpURLConnection) new URL(web.getStringExtra("url")).openConnection();
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Tienda de Córdoba"));
    }

    /** Links to a user's own things send a guest (no account, or an anonymous one) to sign in instead. */
    @Test
    public void accountLinksSendGuestsToSignIn() throws Exception {
        chooseCity();
        Launcher.await(FirebaseAuth.getInstance().signInAnonymously());
        MapsActivity addPlace = openMap(new Intent(Intent.ACTION_VIEW, Uri.parse("ualabee://add_fav_place")));
        assertNotNull(started(addPlace, LoginActivity.class));

        Intent rewards = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + app().getString(R.string.deep_link_host) + "/ticket_rewards"));
        assertEquals(MapsActivity.class.getName(), app().getPackageManager().resolveActivity(rewards, 0).activityInfo.name);
        MapsActivity tickets = openMap(rewards);
        assertNotNull(started(tickets, LoginActivity.class));
        assertEquals(app().getString(R.string.login_required_for_ticket_rewards), ShadowToast.getTextOfLatestToast());
    }

    /** A geo: link to a point of the current city opens the trip search with that point as the destination. */
    @Test
    public void geoLinkPlansATripToThePoint() throws Exception {
        chooseCity();
        MapsActivity map = openMap(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:-31.4248,-64.1882")));
        Intent search = started(map, SearchPreviewActivity.class).intent;
        assertEquals(new LatLng(-31.4248, -64.1882), search.getParcelableExtra("position-b"));
        assertTrue(search.getBooleanExtra("extra-geo-deeplink", false));
    }

    /** The crowd banner shows the city's average crowd level as riders report it (cities/getAvgVehicleOccupancy), not a fixed one. */
    @Test
    public void crowdBannerShowsTheReportedLevel() throws Exception {
        chooseCity();
        signIn("ana@example.com", true);
        OnboardingTest.remoteConfig("show_occupancy_level", "true");
        try {
            for (int i = 0; i < 5; i++) { // outweighs what other riders reported
                LinesAndStopsTest.api("tripMode/setVehiclePassengerCrowd", new JSONObject().put("vehicle_unit",
                        new JSONObject().put("city_id", 1).put("route_id", "102").put("crowded_value", 4)));
            }
            connected("bea", -31.4201, -64.1888); // a second user connected, so the banner comes up
            MapsActivity map = openMap(new Intent());
            TextView subtitle = map.activeUsersBanner.findViewById(R.id.subtitle);
            until(() -> app().getString(R.string.crowd_level).contentEquals(subtitle.getText()) ? subtitle : null);
            assertEquals(app().getString(R.string.occupancy_item_title_4), ((TextView) map.activeUsersBanner.findViewById(R.id.title)).getText().toString());
        } finally {
            Launcher.await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults));
        }
    }

    /** For a user who shares their own connection, the map shows the other users connected around its centre (users/getConnectionHeartbeats). */
    @Test
    public void otherUserConnectedNearbyIsOnTheMap() throws Exception {
        chooseCity();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(R.string.pref_key_public_heartbeat), true).apply();
        connected("bea", -31.4111, -64.1888); // 1 km north of the city centre
        MapsActivity map = openMap(new Intent());
        List<ConnectionHeartbeat> beats = until(() -> tags(map.googleMap, ConnectionHeartbeat.class).isEmpty() ? null : tags(map.googleMap, ConnectionHeartbeat.class));
        assertNotNull("no connection heartbeat on the map", beats);
        assertTrue(beats.stream().anyMatch(beat -> "bea".equals(beat.getUser_id())));
    }

    /** A geo: link with a missing or non-numeric coordinate is left alone: no trip search, and the camera is free. */
    @Test
    public void geoLinkWithoutTwoCoordinatesIsIgnored() throws Exception {
        chooseCity();
        for (String link : new String[]{"geo:-31.4248", "geo:abc,-64.1882"}) {
            MapsActivity map = openMap(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            run(1000);
            for (Intent next; (next = shadowOf(map).getNextStartedActivity()) != null; ) {
                assertNotEquals(link, new ComponentName(app(), SearchPreviewActivity.class), next.getComponent());
            }
            assertFalse(link, map.isCameraMoving);
        }
    }

    /** Another user's connection heartbeat in city 1 at lat, lng, as their app sends it. */
    private static void connected(String user, double lat, double lng) throws Exception {
        h.r(h.g() + "users/pushConnectionHeartbeat", new JSONObject().put("connection_heartbeat",
                new JSONObject().put("city_id", "1").put("lat", lat).put("lng", lng)), "POST", 1, user);
    }
}
