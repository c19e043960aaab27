/*
 * Exercises trip planning through the real screens: place search and geocoding in PlacesActivity,
 * picking a point in PlacePickerActivity, SearchPreviewActivity, the itinerary list of
 * SearchResultsActivity, and editing a favourite place stored in Firestore. It also calls
 * TripPlanner directly. The results screen is checked against the planner's own answer, fetched by
 * planNow. The static helpers at the end are shared with TripFollowingTest: until advances the
 * main looper in 10 ms steps alongside real time, because results arrive from background work.
 * rows and texts lay out a RecyclerView, and read its rows, without a real screen.
 */
package com.fenrevo.fenrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrevo.fenrevo.activities.EditPlaceActivity;
import com.fenrevo.fenrevo.activities.PlacePickerActivity;
import com.fenrevo.fenrevo.activities.PlacesActivity;
import com.fenrevo.fenrevo.activities.SearchPreviewActivity;
import com.fenrevo.fenrevo.activities.SearchResultsActivity;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.SearchResult;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.fenrevo.fenrevo.tasks.TripPlanner;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.microsoft.clarity.L4.h;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pe.treep.app.R;

/** Trip planning (search a place, preview, itineraries) and favourite places, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class TripPlanningTest {
    /** Stops of city 1: Plaza San Martín (C1) and Ciudad Universitaria (C4), joined by line A. */
    static final LatLng PLAZA = new LatLng(-31.41665, -64.1839), UNIVERSIDAD = new LatLng(-31.437, -64.1895);

    private Application app;
    /**
     * Configuration of city 1, loaded again in setUp before every test.
     */
    private ConfigCiudad city;

    @Before
    public void setUp() throws Exception {
        // Tests start signed out; editPlaceSavesTheFavouritePlace signs in anonymously on its own.
        FirebaseAuth.getInstance().signOut();
        app = RuntimeEnvironment.getApplication();
        city = Launcher.await(CitiesKt.getCityConfig(app, 1));
    }

    // ---- jobs ----

    @Test
    public void placesSearchShowsGeocoderAnswerAndOpensPreviewToIt() throws Exception {
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, new Intent(app, PlacesActivity.class)
                .putExtra("extra-config-ciudad", city)
                .putExtra("extra-start-location-address", "Plaza San Martín")
                .putExtra("position-a", PLAZA)).setup().get();
        ((EditText) places.findViewById(R.id.places_search_input)).setText("Patio");
        RecyclerView results = places.findViewById(R.id.places_results);
        // Geocoder answers arrive asynchronously, so the test waits for the first row.
        until(() -> results.getAdapter().getItemCount() > 0);
        // The rows of this list are TextViews themselves, so the row can be cast directly.
        TextView row = (TextView) rows(results).get(0);
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("Patio Olmos"));

        row.performClick();
        // nextStarted keeps polling because the preview is opened only after the click's
        // background work finishes.
        Intent preview = nextStarted(places);
        assertEquals(SearchPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("Patio Olmos", preview.getStringExtra("extra-end-location-address"));
        // These are the coordinates of the geocoder's answer, handed over as the destination.
        assertEquals(new LatLng(-31.4203, -64.188), preview.getParcelableExtra("position-b"));
        // The origin given to the places screen is passed through unchanged.
        assertEquals(PLAZA, preview.getParcelableExtra("position-a"));
    }

    /** Parque Sarmiento picked on the map (the picker names it from the reverse geocoder) becomes the destination. */
    @Test
    public void pointPickedOnTheMapPlansATripFromThePlacesScreen() throws Exception {
        LatLng sarmiento = new LatLng(-31.4293, -64.1783);
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, new Intent(app, PlacesActivity.class)
                .putExtra("extra-config-ciudad", city)
                .putExtra("extra-start-location-address", "Plaza San Martín")
                .putExtra("position-a", PLAZA)).setup().get();
        places.findViewById(R.id.places_pick_on_map).performClick();
        // The place picker is opened for a result, so the request intent is kept for replying
        // later.
        Intent asked = MapScreens.started(places, PlacePickerActivity.class).intent;
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, asked).setup().get();
        GoogleMap map = MapScreens.handMap(picker);
        TextView input = picker.findViewById(R.id.place_picker_input);
        // The input is disabled until the picker has a first name, so the camera is moved only
        // after that.
        until(input::isEnabled);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(sarmiento, 18f));
        // After the move, the test waits for the reverse-geocoded name of the new camera target.
        until(() -> input.isEnabled() && input.getText().toString().startsWith("Parque Sarmiento"));
        picker.findViewById(R.id.place_picker_confirm).performClick();

        // Robolectric does not deliver activity results between activities, so the picker's result
        // is handed to the places screen by hand.
        shadowOf(places).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent preview = MapScreens.started(places, SearchPreviewActivity.class).intent;
        // The destination is exactly the camera target, not the geocoded address's position.
        assertEquals(sarmiento, preview.getParcelableExtra("position-b"));
        assertEquals(PLAZA, preview.getParcelableExtra("position-a"));
    }

    @Test
    public void previewSearchListsTheItinerariesOfThePlanner() throws Exception {
        SearchPreviewActivity preview = Robolectric.buildActivity(SearchPreviewActivity.class, previewIntent(city, PLAZA, UNIVERSIDAD))
                .setup().get();
        preview.findViewById(R.id.search_preview_search).performClick();
        // Launcher.next returns the activity the click started: the results screen.
        Activity results = Launcher.next(preview);
        assertTrue(results instanceof SearchResultsActivity);
        // The progress view is hidden once planning has finished, so the list is complete.
        until(() -> results.findViewById(R.id.search_results_progress).getVisibility() == View.GONE);

        // What the planner answers now (it plans from the request time).
        JSONObject plan = planNow(PLAZA, UNIVERSIDAD, 1000);
        // Córdoba's car trip, and the moto-taxi option the app makes from it (is_mototaxi_activated is on).
        int expected = plan.getJSONArray("itineraries").length() + plan.getJSONArray("itinerariesCar").length() + 1;
        RecyclerView list = results.findViewById(R.id.search_results_list);
        List<String> titles = texts(list, R.id.search_result_title);
        assertEquals(expected, titles.size());
        String moto = app.getString(R.string.plan_result_mototaxi), car = app.getString(R.string.plan_result_car);
        assertEquals(1, titles.stream().filter(moto::equals).count());
        // Every transit title is expected to mention line A, the only line joining these stops.
        for (String title : titles) assertTrue(title, title.contains("A") || title.equals(moto) || title.equals(car));
        TextView empty = results.findViewById(R.id.search_results_empty);
        assertEquals(expected == 0 ? View.VISIBLE : View.GONE, empty.getVisibility());
        if (expected == 0) assertEquals(app.getString(R.string.plan_no_results), empty.getText().toString());
        // The radius the planner ended with (it widens it while it finds nothing).
        assertTrue(((TextView) results.findViewById(R.id.search_results_feedback)).getText().toString()
                .startsWith(app.getString(R.string.plan_search_radius, plan.getInt("radioDistance"))));
    }

    @Test
    public void editPlaceSavesTheFavouritePlace() throws Exception {
        // Anonymous sign-in gives a uid, so the place lives under that user's own places
        // collection.
        String uid = Launcher.await(FirebaseAuth.getInstance().signInAnonymously()).getUser().getUid();
        Map<String, Object> saved = new HashMap<>();
        saved.put("name", "Gimnasio");
        saved.put("city_id", 1);
        saved.put("location", new GeoPoint(-31.4203, -64.188));
        saved.put("address", "Patio Olmos");
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The place is written first so that the screen edits an existing document, with a known
        // id "gym".
        Launcher.await(db.collection("users/" + uid + "/places").document("gym").set(saved));
        // The document is read back because FavPlace is built from a snapshot.
        DocumentSnapshot doc = Launcher.await(db.collection("users/" + uid + "/places").document("gym").get());

        Activity edit = Robolectric.buildActivity(EditPlaceActivity.class, new Intent(app, EditPlaceActivity.class)
                .putExtra("extra-config-ciudad", city).putExtra("extra-place", new FavPlace(doc))).setup().get();
        ((TextView) edit.findViewById(R.id.edit_place_address)).setText("Bv. San Juan 1200");
        edit.findViewById(R.id.edit_place_save).performClick();
        // Saving writes asynchronously and finishes the activity afterwards, so the document is
        // read only after that.
        until(edit::isFinishing);

        DocumentSnapshot after = Launcher.await(db.collection("users/" + uid + "/places").document("gym").get());
        assertEquals("Bv. San Juan 1200", after.getString("address"));
        // The name is untouched by the edit, so only the address changed.
        assertEquals("Gimnasio", after.getString("name"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        FavPlace returned = shadowOf(edit).getResultIntent().getParcelableExtra("extra-place");
        // The result carries the same document id, so the caller can replace its copy of the
        // place.
        assertEquals("gym", returned.getId());
    }

    /** Standing at the bus terminal, "Barrio" lists Barrio General Paz (1.6 km) before Barrio Alberdi (2.7 km). */
    @Test
    public void placesSearchListsTheNearestSuggestionFirst() throws Exception {
        Location terminal = new Location("gps");
        terminal.setLatitude(-31.4242);
        terminal.setLongitude(-64.1756);
        // UalabeeUser is a shared singleton, so the finally block clears this location for the
        // other tests.
        UalabeeUser.getInstance().setLocation(terminal);
        try {
            PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, new Intent(app, PlacesActivity.class)
                    .putExtra("extra-config-ciudad", city)).setup().get();
            ((EditText) places.findViewById(R.id.places_search_input)).setText("Barrio");
            RecyclerView results = places.findViewById(R.id.places_results);
            // The test waits for the farther place as well, so both suggestions are loaded before
            // the order is checked.
            until(() -> texts(results, 0).toString().contains("Barrio Alberdi"));
            List<String> rows = texts(results, 0);
            // The row order follows distance from the user's location, not the geocoder's text
            // order.
            assertTrue(rows.toString(), rows.get(0).startsWith("Barrio General Paz"));
            assertTrue(rows.toString(), rows.get(1).startsWith("Barrio Alberdi"));
        } finally {
            UalabeeUser.getInstance().setLocation(null);
        }
    }

    // ---- rules and branches the jobs rest on ----

    @Test
    public void placesSearchWithoutMatchesWarnsAndStays() throws Exception {
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, new Intent(app, PlacesActivity.class)
                .putExtra("extra-config-ciudad", city)).setup().get();
        EditText input = places.findViewById(R.id.places_search_input);
        input.setText("Xyzzy");
        // The search action on the keyboard asks for a search even when there are no rows to pick.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        String warning = app.getString(R.string.could_not_find_results);
        until(() -> shows(places.getWindow().getDecorView(), warning));
        // With no match, nothing is opened and the user stays on the places screen.
        assertNull(shadowOf(places).getNextStartedActivity());
    }

    @Test
    public void previewTakesANewOriginBackFromThePlacesScreen() throws Exception {
        SearchPreviewActivity preview = Robolectric.buildActivity(SearchPreviewActivity.class, previewIntent(city, PLAZA, UNIVERSIDAD))
                .setup().get();
        // Tapping the origin opens the places screen to replace it.
        preview.findViewById(R.id.search_preview_origin).performClick();
        Intent asked = nextStarted(preview);
        assertEquals(PlacesActivity.class.getName(), asked.getComponent().getClassName());

        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, asked).setup().get();
        ((EditText) places.findViewById(R.id.places_search_input)).setText("Patio");
        RecyclerView results = places.findViewById(R.id.places_results);
        until(() -> results.getAdapter().getItemCount() > 0);
        rows(results).get(0).performClick();
        // Picking a row ends the places screen; since it was opened from the preview, it returns a
        // result instead of starting another preview.
        until(places::isFinishing);
        assertNull(shadowOf(places).getNextStartedActivity());
        Intent answer = shadowOf(places).getResultIntent();
        // Only position-a is replaced by the picked place; position-b keeps the destination the
        // preview sent.
        assertEquals(new LatLng(-31.4203, -64.188), answer.getParcelableExtra("position-a"));
        assertEquals(UNIVERSIDAD, answer.getParcelableExtra("position-b"));

        // The result is delivered by hand, since Robolectric does not route it.
        shadowOf(preview).receiveResult(asked, Activity.RESULT_OK, answer);
        // The preview shows the picked place's name as the new origin and keeps the destination's
        // name.
        assertEquals("Patio Olmos", ((TextView) preview.findViewById(R.id.search_preview_origin)).getText().toString());
        assertEquals("Ciudad Universitaria", ((TextView) preview.findViewById(R.id.search_preview_destination)).getText().toString());
    }

    @Test
    public void resultsHandedOverByAReminderAreShownAndOpenTheirDetails() throws Exception {
        // A single planned itinerary, handed over as a reminder would, so no planning runs on this
        // screen.
        CommonResult planned = TripFollowingTest.plannedTrip(app, city);
        ArrayList<CommonResult> handedOver = new ArrayList<>(List.of(planned));
        Activity results = Robolectric.buildActivity(SearchResultsActivity.class, new Intent(app, SearchResultsActivity.class)
                .putExtra("extra-config-ciudad", city).putParcelableArrayListExtra("search-results", handedOver)).setup().get();
        RecyclerView list = results.findViewById(R.id.search_results_list);
        // Only the handed-over route is listed; no car or moto-taxi rows are added.
        assertEquals(List.of("A"), texts(list, R.id.search_result_title));
        // Without address extras, the screen's title falls back to the generic origin and
        // destination words.
        assertEquals("Origen → Destino", ((TextView) results.findViewById(R.id.search_results_title)).getText().toString());

        rows(list).get(0).performClick();
        Intent details = nextStarted(results);
        assertEquals(com.fenrevo.fenrevo.activities.SearchResultDetailsActivity.class.getName(), details.getComponent().getClassName());
        // A transit row opens its details with result type 0, carrying the itinerary with the same
        // start time.
        assertEquals(0, details.getIntExtra("result-type", -1));
        CommonResult opened = details.getParcelableExtra("extra-result");
        assertEquals(planned.getStartTime(), opened.getStartTime());
        assertEquals(PLAZA, details.getParcelableExtra("position-a"));
    }

    @Test
    public void plannerParsesItinerariesLeavingOrArrivingAtAChosenTime() throws Exception {
        // The same departure as TripFollowingTest.plannedTrip: the next Monday strictly after
        // today, at 10:00 Córdoba time.
        long monday10 = ZonedDateTime.now(ZoneId.of("America/Argentina/Cordoba"))
                .with(TemporalAdjusters.next(DayOfWeek.MONDAY)).withHour(10).withMinute(0).withSecond(0).withNano(0)
                .toInstant().toEpochMilli();
        ArrayList<TransportType> types = new ArrayList<>(city.getTransportTypes());

        // The "fav" argument comes back unchanged in the bundle, as checked below.
        Bundle leaving = Launcher.await(TripPlanner.Companion.findTrips(app, 1000, PLAZA, UNIVERSIDAD, types, true, 0, "fav",
                1, 1000f, null, null, (double) monday10, false, "test"));
        ArrayList<CommonResult> routes = leaving.getParcelableArrayList("from_to_routes");
        assertFalse(routes.isEmpty());
        CommonResult first = routes.get(0);
        // The planner names line A's mode TROLLEYBUS; the first route has a walk on each side of
        // the ride.
        assertEquals(List.of("WALK", "TROLLEYBUS", "WALK"), modes(first));
        assertEquals("A", first.getLegs().get(1).getRouteShortName());
        assertEquals("C1", first.getLegs().get(1).getFrom().getStopId());
        // The ride leaves no earlier than the requested departure time.
        assertTrue(first.getLegs().get(1).getStartTime() >= monday10);
        assertEquals(1000, leaving.getInt("radio_distance"));
        assertEquals("fav", leaving.getString("type_fav_place"));
        // The car trip, with the moto-taxi option made from it in front (is_mototaxi_activated is on).
        ArrayList<SearchResult> cars = leaving.getParcelableArrayList("car_results");
        // The moto-taxi option built from the car trip comes first, then the car trip itself.
        assertEquals(List.of("MOTOTAXI", "CAR"), List.of(cars.get(0).getLegs().get(0).getMode(), cars.get(1).getLegs().get(0).getMode()));
        assertEquals(2, cars.size());
        // The transport-type list passed in still has as many entries as the city's list
        // afterwards.
        assertEquals(city.getTransportTypes().size(), types.size());

        // The true last argument asks for an arrival by monday10 rather than a departure at that
        // time.
        Bundle arriving = Launcher.await(TripPlanner.Companion.findTrips(app, 1000, PLAZA, UNIVERSIDAD, types, true, 2, "fav",
                1, 1000f, null, null, (double) monday10, true, "test"));
        CommonResult byTen = (CommonResult) arriving.getParcelableArrayList("from_to_routes").get(0);
        assertTrue(byTen.getEndTime() <= monday10);
        // The trip must arrive by 10:00 and no more than 30 minutes earlier; for example, ending
        // at 09:35 passes.
        assertTrue(byTen.getEndTime() > monday10 - 30 * 60_000);
    }

    @Test
    public void resultsShowTheRadiusThePlannerWidenedTo() throws Exception {
        // About 340 m (walked) from the nearest stop: nothing within 100 or 200 m, so the planner
        // widens its radius to 400 m, whatever the hour.
        LatLng north = new LatLng(-31.41395, -64.1839);
        Intent intent = new Intent(app, SearchResultsActivity.class).putExtra("extra-config-ciudad", city)
                .putExtra("position-a", north).putExtra("position-b", UNIVERSIDAD).putExtra("radius", 100);
        Activity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        TextView feedback = results.findViewById(R.id.search_results_feedback);
        String widened = app.getString(R.string.plan_search_radius, 400);
        until(() -> feedback.getText().toString().startsWith(widened));
    }

    @Test
    public void withTheMotoTaxiSwitchedOffTheCarOptionAloneIsOfferedAndOpensItsDetails() throws Exception {
        // The finally block restores the defaults so that the moto-taxi option is back for other
        // tests.
        OnboardingTest.remoteConfig("is_mototaxi_activated", "false");
        try {
            Activity results = Robolectric.buildActivity(SearchResultsActivity.class, new Intent(app, SearchResultsActivity.class)
                    .putExtra("extra-config-ciudad", city).putExtra("position-a", PLAZA).putExtra("position-b", UNIVERSIDAD)).setup().get();
            RecyclerView list = results.findViewById(R.id.search_results_list);
            String car = app.getString(R.string.plan_result_car);
            until(() -> texts(list, R.id.search_result_title).contains(car));
            assertFalse(texts(list, R.id.search_result_title).contains(app.getString(R.string.plan_result_mototaxi)));
            Steps.row(list, R.id.search_result_title, car).performClick();
            Intent details = nextStarted(results);
            // The car option opens its details with result type 1.
            assertEquals(1, details.getIntExtra("result-type", -1));
            // Building the details screen checks that it opens with a car result.
            Robolectric.buildActivity(com.fenrevo.fenrevo.activities.SearchResultDetailsActivity.class, details).setup();
        } finally {
            Launcher.await(com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults));
        }
    }

    @Test
    public void failedSearchSaysSo() throws Exception {
        // Only the city id changes, to 999; every other setting is kept so that only the search
        // for the city fails.
        ConfigCiudad unknown = city.copy(999, city.getCityName(), city.getCityTimezone(), city.getMapConf(),
                city.getConf(), city.getCountry(), city.getCardTypes(), city.getTransportTypes());
        Activity results = Robolectric.buildActivity(SearchResultsActivity.class, new Intent(app, SearchResultsActivity.class)
                .putExtra("extra-config-ciudad", unknown).putExtra("position-a", PLAZA).putExtra("position-b", UNIVERSIDAD))
                .setup().get();
        TextView empty = results.findViewById(R.id.search_results_empty);
        until(() -> empty.getVisibility() == View.VISIBLE);
        // A failed search shows a different message from plan_no_results, and leaves the list
        // empty.
        assertEquals(app.getString(R.string.plan_search_failed), empty.getText().toString());
        assertEquals(0, ((RecyclerView) results.findViewById(R.id.search_results_list)).getAdapter().getItemCount());
    }

    // ---- helpers (shared with TripFollowingTest and LinesAndStopsTest) ----

    /** Runs the main looper, its clock going with real time, until [condition] holds (at most ~10 s), then asserts it. */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each pass advances the paused main-looper clock by 10 ms, running due tasks, then sleeps
        // 10 ms so background threads progress. 1000 passes give the ~10 s limit.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // One last idle runs tasks posted by the final check's work before the assertion.
        Launcher.idle();
        // A condition that never holds fails with this message instead of hanging the test.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Lays the list out as a screen would and gives its rows. */
    static List<View> rows(RecyclerView list) {
        // RecyclerView creates its children only on layout, so the list is measured and laid out
        // 1080 by 6000 pixels. Rows beyond 6000 pixels are not created and are missing from the
        // result.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<View> rows = new ArrayList<>();
        // Only the children laid out so far are returned, in their on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The text of the view [id] in each row ([id] 0: the row itself). */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            // An id of 0 means the row is itself the text view, as in the places list.
            View text = id == 0 ? row : row.findViewById(id);
            // Rows without a TextView at the id are skipped, so the result can be shorter than the
            // number of rows.
            if (text instanceof TextView) texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    static Intent previewIntent(ConfigCiudad city, LatLng from, LatLng to) {
        // The address names are fixed whatever the coordinates are, so callers with other points
        // get mislabelled names.
        return new Intent(RuntimeEnvironment.getApplication(), SearchPreviewActivity.class).putExtra("extra-config-ciudad", city)
                .putExtra("extra-start-location-address", "Plaza San Martín").putExtra("position-a", from)
                .putExtra("extra-end-location-address", "Ciudad Universitaria").putExtra("position-b", to);
    }

    /** The trip planner's answer, asked directly, for a trip leaving now. */
    static JSONObject planNow(LatLng from, LatLng to, int radius) throws Exception {
        // The body is always for city 1, so the answer matches what the screens ask only for that
        // city.
        JSONObject body = new JSONObject().put("city_id", 1).put("radius", radius)
                .put("lat_from", from.latitude).put("lng_from", from.longitude).put("lat_to", to.latitude).put("lng_to", to.longitude);
        // The planner's answer is read under "result", the object whose itineraries,
        // itinerariesCar and radioDistance the results test reads.
        return h.r(h.g() + "tripPlanner/findTrips", body, "POST", 1, null).getJSONObject("result");
    }

    static List<String> modes(CommonResult result) {
        List<String> modes = new ArrayList<>();
        // Modes are listed in leg order; for line A's trip that gives WALK, TROLLEYBUS, WALK.
        result.getLegs().forEach(leg -> modes.add(leg.getMode()));
        return modes;
    }

    static Intent nextStarted(Activity from) throws InterruptedException {
        Intent next = null;
        // Polls up to 500 times, idling and sleeping 10 ms each time (about 5 s), because screens
        // are often started after background work.
        for (int i = 0; i < 500 && (next = shadowOf(from).getNextStartedActivity()) == null; i++) {
            Launcher.idle();
            Thread.sleep(10);
        }
        // An assertion failure here names the missing screen instead of returning null to the
        // caller.
        assertNotNull("no screen started", next);
        return next;
    }

    /** Whether some view under [view] shows [text]. */
    static boolean shows(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // the plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            // The search is depth-first over every child, and stops at the first view showing the
            // text.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
