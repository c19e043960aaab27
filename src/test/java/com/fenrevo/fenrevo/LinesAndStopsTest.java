/*
 * Exercises the lines and stops screens against city 1's API data. setUp signs out and loads the
 * city config; each screen is then built by Robolectric with that config plus a route, stop or
 * trip as extras, and assertions poll with until while the screens load asynchronously. Helpers
 * fetch routes, trips and stops straight from the API to pass as extras, read row texts by binding
 * view holders directly, and search views inside the page a ViewPager shows. The second group
 * checks sorting, arrival formatting, next-arrival choice, parcelling and equality on the model
 * objects themselves.
 */
package com.fenrevo.fenrevo;

import static com.fenrevo.fenrevo.TripPlanningTest.texts;
import static com.fenrevo.fenrevo.TripPlanningTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenrevo.fenrevo.activities.LoginActivity;
import com.fenrevo.fenrevo.activities.RouteDetailsActivity;
import com.fenrevo.fenrevo.activities.RouteFrequenciesActivity;
import com.fenrevo.fenrevo.activities.RoutesActivity;
import com.fenrevo.fenrevo.activities.StopDetailsActivity;
import com.fenrevo.fenrevo.activities.StopSequenceComparator;
import com.fenrevo.fenrevo.activities.StopTimesActivity;
import com.fenrevo.fenrevo.objects.CityBikesStation;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.GpsArrival;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.SearchResult;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.Trip;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.fenrevo.fenrevo.tasks.RoutesKt;
import com.google.firebase.auth.FirebaseAuth;
import com.microsoft.clarity.L4.h;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.O;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pe.treep.app.R;

/** Lines and stops: the city's lines, a line's stops, a stop's arrivals, timetables and frequencies. */
@RunWith(RobolectricTestRunner.class)
public class LinesAndStopsTest {
    /**
     * Set in setUp; used for config loading, strings and intents.
     */
    private Application app;
    /**
     * City 1's config, passed to every screen as extra-config-ciudad and used by route to list the
     * city's lines.
     */
    private ConfigCiudad city;

    @Before
    public void setUp() throws Exception {
        // Each test starts signed out; those that need an account sign in themselves.
        FirebaseAuth.getInstance().signOut();
        app = RuntimeEnvironment.getApplication();
        city = Launcher.await(CitiesKt.getCityConfig(app, 1));
    }

    // ---- jobs ----

    @Test
    public void linesScreenListsTheCityLines() throws Exception {
        Activity lines = Robolectric.buildActivity(RoutesActivity.class,
                new Intent(app, RoutesActivity.class).putExtra("extra-config-ciudad", city)).setup().get();
        RecyclerView list = lines.findViewById(R.id.routes_list);
        // Waits for the full count of 3 rather than a non-null adapter, because the adapter can be
        // set before the lines arrive.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Buses (type 1) before trolleybuses (type 2), by name within a type.
        assertEquals(List.of("10", "27", "A"), texts(list, R.id.route_short_name));
        // Once the list is filled, the loading indicator is gone.
        assertEquals(View.GONE, lines.findViewById(R.id.routes_loading).getVisibility());
    }

    @Test
    public void lineScreenShowsTheStopsOfItsPath() throws Exception {
        // Line id 101 is shown as "10"; with no shape extra the screen opens on its outbound path.
        Activity line = Robolectric.buildActivity(RouteDetailsActivity.class, new Intent(app, RouteDetailsActivity.class)
                .putExtra("extra-config-ciudad", city).putExtra("extra-route", route("101"))).setup().get();
        android.widget.TextView title = line.findViewById(R.id.text_action_bar);
        // The title is built from the short name and the path's headsign, so the test waits for
        // the formatted string rather than a fixed literal.
        String expected = app.getString(R.string.line_route, "10", "General Paz");
        until(() -> expected.contentEquals(title.getText()));
        // find searches the pager's shown page first, so this gets the stop list of the current
        // path.
        RecyclerView stops = find(line.findViewById(R.id.route_details_pager), R.id.line_list);
        until(() -> stops.getAdapter() != null && stops.getAdapter().getItemCount() == 4);
        assertEquals(List.of("1. Alto Alberdi", "2. Barrio Alberdi", "3. Plaza San Martín", "4. Barrio General Paz"),
                texts(stops, R.id.line_row_title));
    }

    @Test
    public void stopScreenShowsTheNextArrivalOfEachPath() throws Exception {
        Activity stop = openStop("C1");
        until(() -> stop.findViewById(R.id.stop_details_progress).getVisibility() == View.GONE);
        // The arrivals list can appear after the progress bar hides, so it is searched for again
        // until it exists.
        until(() -> find(stop.getWindow().getDecorView(), R.id.recyclerview_stopsArrivals) != null);
        RecyclerView arrivals = find(stop.getWindow().getDecorView(), R.id.recyclerview_stopsArrivals);

        // What the API computes now: the next passing of each path at the stop, soonest first.
        JSONArray next = api("stops/getArrivals", new JSONObject().put("city_id", 1).put("stop_id", "C1")).getJSONArray("result");
        List<String> lines = new ArrayList<>();
        Set<String> shapes = new HashSet<>();
        for (int i = 0; i < next.length(); i++) {
            JSONObject trip = next.getJSONObject(i).getJSONObject("trip");
            // Keeps one line name per shape_id, as the screen shows one row per path: two passings
            // sharing a shape add that line's short name once.
            if (shapes.add(trip.getString("shape_id"))) lines.add(trip.getJSONObject("route").getString("route_short_name"));
        }
        until(() -> arrivals.getAdapter() != null);
        List<String> shown = texts(arrivals, R.id.route_short_name);
        // Asked a moment apart, two passings may swap places: the same lines, in any order.
        shown.sort(null);
        lines.sort(null);
        assertEquals(lines, shown);

        // An arrival's time opens the stop's timetable of that path (the paths here have no frequencies).
        if (!shown.isEmpty()) {
            TripPlanningTest.rows(arrivals).get(0).findViewById(R.id.arrival_time).performClick();
            // The tapped time carries the stop, and also the arrival under extra-stop-arrival, to
            // the timetable.
            Intent timetable = TripPlanningTest.nextStarted(stop);
            assertEquals(StopTimesActivity.class.getName(), timetable.getComponent().getClassName());
            assertEquals("C1", ((Stop) timetable.getParcelableExtra("extra-stop")).getStopId());
            assertTrue(timetable.hasExtra("extra-stop-arrival"));
        }
    }

    @Test
    public void timetableShowsEachDaysPassingsOfThePath() throws Exception {
        Activity times = Robolectric.buildActivity(StopTimesActivity.class, new Intent(app, StopTimesActivity.class)
                .putExtra("extra-config-ciudad", city).putExtra("extra-stop", stop("C1")).putExtra("extra-trip", trip("101", 0)))
                .setup().get();
        ViewPager pager = times.findViewById(R.id.stop_times_pager);
        until(() -> pager.getAdapter() != null);
        assertEquals(List.of(app.getString(R.string.stop_times_working_days), app.getString(R.string.stop_times_saturdays),
                app.getString(R.string.stop_times_sundays_holidays)), titles(pager.getAdapter()));
        // Jumps to the first page without animation, and the idle lets it lay out before find
        // checks page positions.
        pager.setCurrentItem(0, false);
        Launcher.idle();
        RecyclerView weekday = find(pager, R.id.line_list);
        // Line 10 leaves Alto Alberdi every 10 min from 06:00 to 23:00 (103 trips) and passes Plaza San Martín later.
        until(() -> weekday.getAdapter() != null && weekday.getAdapter().getItemCount() == 103);
        // rowText binds rows itself, so row 102 can be read even though it is off screen.
        String first = rowText(weekday, 0, R.id.line_row_title), last = rowText(weekday, 102, R.id.line_row_title);
        // Zero-padded HH:mm strings order the same as the times, so compareTo checks the window;
        // the first passing falls after 06:00 because the stop lies downstream of the departure.
        assertTrue(first, first.compareTo("06:00") > 0 && first.compareTo("06:30") < 0);
        assertTrue(last, last.compareTo("23:00") > 0 && last.compareTo("23:30") < 0);
    }

    @Test
    public void frequenciesScreenShowsEachDaysHeadway() throws Exception {
        Activity frequencies = Robolectric.buildActivity(RouteFrequenciesActivity.class, new Intent(app, RouteFrequenciesActivity.class)
                .putExtra("extra-config-ciudad", city).putExtra("extra-route", route("101")).putExtra("extra-trip", trip("101", 0)))
                .setup().get();
        ViewPager pager = frequencies.findViewById(R.id.frequencies_pager);
        until(() -> pager.getAdapter() != null);
        assertEquals(List.of(app.getString(R.string.business_days), app.getString(R.string.saturdays),
                app.getString(R.string.sunday_and_holidays)), titles(pager.getAdapter()));
        Launcher.idle();
        RecyclerView weekday = find(pager, R.id.line_list);
        // A single row: one headway band covers the whole weekday.
        until(() -> weekday.getAdapter() != null && weekday.getAdapter().getItemCount() == 1);
        assertEquals(List.of(app.getString(R.string.lines_frequency_range, "06:00", "23:00")), texts(weekday, R.id.line_row_title));
        // The band's headway is the same 10 minutes the timetable test counts.
        assertEquals(List.of(app.getString(R.string.lines_every_minutes, 10)), texts(weekday, R.id.line_row_end));
    }

    @Test
    public void signedOutTapOnTheStopSafetySurveyAsksToSignIn() throws Exception {
        // A first traveller votes Plaza San Martín safe, which gives the stop its survey record.
        Steps.signIn(app, "viajera");
        // A signed-in vote gives the stop its survey record, which the signed-out tap below needs
        // in order to reach the sign-in check.
        safeButton(openStop("C1")).performClick();
        // The thanks toast shows the vote was stored before signing out.
        until(() -> app.getString(R.string.survey_thanks).equals(ShadowToast.getTextOfLatestToast()));

        FirebaseAuth.getInstance().signOut();
        Activity stop = openStop("C1");
        // The same tap without an account starts the sign-in screen instead of voting.
        safeButton(stop).performClick();

        assertEquals(LoginActivity.class.getName(), TripPlanningTest.nextStarted(stop).getComponent().getClassName());
    }

    @Test
    public void stopOpenedFromASharedLinkLoads() throws Exception {
        // The dynamic-link form: /<prefix>/<city>/<stop sequence>/<stop code>.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + app.getString(R.string.deep_link_host) + "/x/1/1/C1"))
                .setClass(app, StopDetailsActivity.class);
        Activity stop = Robolectric.buildActivity(StopDetailsActivity.class, link).setup().get();
        until(() -> stop.findViewById(R.id.stop_details_progress).getVisibility() == View.GONE);
        // Stop C1 resolved from the link carries the name Plaza San Martín.
        assertEquals("Plaza San Martín", ((android.widget.TextView) stop.findViewById(R.id.text_action_bar)).getText().toString());
        assertTrue(find(stop.getWindow().getDecorView(), R.id.recyclerview_stopsArrivals) != null);
    }

    // ---- rules and branches ----

    @Test
    public void lineOpenedOnAPathShowsThatPath() throws Exception {
        // As a stop's arrival opens it: on the way back of line 10.
        Activity line = Robolectric.buildActivity(RouteDetailsActivity.class, new Intent(app, RouteDetailsActivity.class)
                .putExtra("extra-config-ciudad", city).putExtra("extra-route", route("101")).putExtra("extra-shape-id", "1011"))
                .setup().get();
        // Shape 1011 runs the other way, so the same four stops come in reverse order.
        RecyclerView stops = find(line.findViewById(R.id.route_details_pager), R.id.line_list);
        until(() -> stops.getAdapter() != null && stops.getAdapter().getItemCount() == 4);
        assertEquals(List.of("1. Barrio General Paz", "2. Plaza San Martín", "3. Barrio Alberdi", "4. Alto Alberdi"),
                texts(stops, R.id.line_row_title));
    }

    @Test
    public void favouriteLinesComeFirst() throws Exception {
        // An anonymous account is enough to own a favourites collection under its uid.
        String uid = Launcher.await(FirebaseAuth.getInstance().signInAnonymously()).getUser().getUid();
        java.util.Map<String, Object> favourite = new java.util.HashMap<>();
        favourite.put("city_id", "1");
        favourite.put("line_id", "102");
        Launcher.await(com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("users/" + uid + "/lines").add(favourite));
        try {
            Activity lines = Robolectric.buildActivity(RoutesActivity.class,
                    new Intent(app, RoutesActivity.class).putExtra("extra-config-ciudad", city)).setup().get();
            RecyclerView list = lines.findViewById(R.id.routes_list);
            until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
            // The favourite moves ahead; the remaining lines keep the type-then-name order of the
            // first test.
            assertEquals(List.of("A", "10", "27"), texts(list, R.id.route_short_name));
            // Only the favourite row's star is checked visible.
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.route_favorite).getVisibility());
        } finally {
            // The favourite routes live on the shared user instance, so they are cleared or later
            // tests in the same run would see line A first.
            com.fenrevo.fenrevo.objects.UalabeeUser.getInstance().getFavRoutes().clear();
        }
    }

    @Test
    public void timetableLeavesOutDaysWithoutService() throws Exception {
        // Line A does not run on Sundays.
        Activity times = Robolectric.buildActivity(StopTimesActivity.class, new Intent(app, StopTimesActivity.class)
                .putExtra("extra-config-ciudad", city).putExtra("extra-stop", stop("C1")).putExtra("extra-trip", trip("102", 0)))
                .setup().get();
        ViewPager pager = times.findViewById(R.id.stop_times_pager);
        until(() -> pager.getAdapter() != null);
        // Without Sunday service the pager has only two pages, not an empty third.
        assertEquals(List.of(app.getString(R.string.stop_times_working_days), app.getString(R.string.stop_times_saturdays)),
                titles(pager.getAdapter()));
    }

    @Test
    public void frequenciesOfAPathWithoutThemShowTheEmptyState() throws Exception {
        Trip unknownPath = trip("101", 0);
        unknownPath.setShapeId("1019");
        Activity frequencies = Robolectric.buildActivity(RouteFrequenciesActivity.class, new Intent(app, RouteFrequenciesActivity.class)
                .putExtra("extra-config-ciudad", city).putExtra("extra-route", route("101")).putExtra("extra-trip", unknownPath))
                .setup().get();
        // Waits for the load to end, then expects the empty message and no day tabs.
        until(() -> frequencies.findViewById(R.id.frequencies_progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, frequencies.findViewById(R.id.frequencies_empty).getVisibility());
        assertEquals(View.GONE, frequencies.findViewById(R.id.frequencies_tabs).getVisibility());
    }

    @Test
    public void liveVehiclesSortFurthestAlongFirst() {
        List<GpsArrival> live = new ArrayList<>();
        // Three vehicles at stop sequences 2, 5 and 3, in that order.
        for (int sequence : new int[]{2, 5, 3}) {
            GpsArrival arrival = new GpsArrival();
            arrival.setCurrentStopSequence(sequence);
            live.add(arrival);
        }
        live.sort(new StopSequenceComparator());
        List<Integer> order = new ArrayList<>();
        live.forEach(a -> order.add(a.getCurrentStopSequence()));
        // Sorted by current stop sequence, highest first: 2, 5, 3 becomes 5, 3, 2.
        assertEquals(Arrays.asList(5, 3, 2), order);
        // Equal sequences compare as 0.
        assertEquals(0, new StopSequenceComparator().compare(live.get(0), live.get(0)));
    }

    @Test
    public void arrivalTimesShowMinutesWithinTheHourAndBoldWhenLive() {
        Calendar soon = Calendar.getInstance();
        // Ten and a half minutes ahead, so a whole-minute reading may be 9 or 10 depending on how
        // time is counted.
        soon.add(Calendar.SECOND, 10 * 60 + 30);
        Calendar later = Calendar.getInstance();
        // Ninety minutes ahead lies beyond the hour, so the clock time is expected even when
        // relative times are asked for.
        later.add(Calendar.MINUTE, 90);
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
        String soonText = hhmm.format(soon.getTime()), laterText = hhmm.format(later.getTime());
        // If the ten minutes cross midnight, the relative form is not expected and the clock text
        // must come back instead.
        boolean sameDay = soon.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        String relative = O.t(soonText, true, false).toString();
        assertTrue(relative, sameDay ? relative.matches("(9|10)'") : relative.equals(soonText));
        assertEquals(soonText, O.t(soonText, false, false).toString());
        assertEquals(laterText, O.t(laterText, true, false).toString());
        // A null time gives empty text.
        assertEquals("", O.t(null, true, true).toString());

        // With the live flag the text comes back as a Spanned carrying exactly one bold span;
        // without it, a plain String.
        CharSequence live = O.t(laterText, false, true);
        StyleSpan[] bold = ((Spanned) live).getSpans(0, live.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertTrue(O.t(laterText, false, false) instanceof String);
    }

    @Test
    public void nextArrivalPrefersLiveTimesAndSkipsPastOnes() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray hub = new JSONArray()
                .put(entry("101", 0, new long[]{now - 10 * 60_000, now + 8 * 60_000}, new long[]{now + 5 * 60_000}))
                .put(entry("102", 0, new long[]{}, new long[]{now - 5 * 60_000, now + 12 * 60_000, now + 3 * 60_000}));

        Bundle live = O.v(hub, "101", 0);
        assertTrue(live.getBoolean("isRealtime"));
        // Expected +8 min: the past live time is skipped, and the live time wins over the
        // scheduled +5.
        assertEquals(now + 8 * 60_000, live.getLong("arrivalTimeMs"));
        Bundle scheduled = O.v(hub, "102", 0);
        assertEquals(false, scheduled.getBoolean("isRealtime"));
        // Expected +3 min: the earliest future schedule, although it comes last in the array.
        assertEquals(now + 3 * 60_000, scheduled.getLong("arrivalTimeMs"));
        // The clock text must match the same instant run through O.q's format.
        assertEquals(O.q().format(new Date(now + 3 * 60_000)), scheduled.getString("arrivalTime"));
        // A direction with no entry, and a line with none, both give null.
        assertNull(O.v(hub, "102", 1));
        assertNull(O.v(hub, "103", 0));
    }

    /** A stop read back from a parcel, as an intent carries it, keeps its stop times (an array) and equals it. */
    @Test
    public void stopComesBackFromAParcelWithItsStopTimes() throws Exception {
        Stop stop = stop("C1");
        android.os.Parcel parcel = android.os.Parcel.obtain();
        stop.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; reading from the write position would find nothing.
        parcel.setDataPosition(0);
        Stop back = Stop.CREATOR.createFromParcel(parcel);
        // Recycling is safe here because back has been built before it.
        parcel.recycle();
        assertEquals(stop.getStopTimes(), back.getStopTimes());
        assertEquals(stop, back);
    }

    /** Objects that compare equal hash alike, so hashed sets and maps find them: stops, lines, results and bike stations. */
    @Test
    public void equalObjectsHashAlike() throws Exception {
        // Each pair differs only in a field equality must ignore: the stop name, the line's
        // selected flag and provider, the result's start time, the station's name.
        Stop stop = stop("C1"), renamed = stop("C1");
        renamed.setStopName("Otra");
        Route line = route("101"), picked = route("101");
        picked.setSelected(true);
        picked.setProvider("gtfs");
        SearchResult result = new SearchResult(), later = new SearchResult();
        later.setStartTime(1000);
        CityBikesStation station = new CityBikesStation(new JSONObject().put("id", "s1")),
                named = new CityBikesStation(new JSONObject().put("id", "s1").put("name", "Plaza"));
        for (Object[] pair : new Object[][]{{stop, renamed}, {line, picked}, {result, later}, {station, named}}) {
            assertEquals(pair[0], pair[1]);
            // Equal pairs must also hash the same, or hashed sets and maps would treat them as
            // different entries.
            assertEquals(pair[0].hashCode(), pair[1].hashCode());
        }
    }

    // ---- helpers ----

    private Activity openStop(String id) throws Exception {
        // Opens stop id on the city's config, with the stop fetched fresh from the API.
        return Robolectric.buildActivity(StopDetailsActivity.class, new Intent(app, StopDetailsActivity.class)
                .putExtra("extra-config-ciudad", city).putExtra("extra-stop", stop(id))).setup().get();
    }

    /** The "safe" button of the stop's safety survey, once the survey has loaded. */
    private static View safeButton(Activity stop) throws Exception {
        // The button must exist and be enabled, so the click reaches the survey instead of a view
        // not yet wired up.
        until(() -> find(stop.getWindow().getDecorView(), R.id.security_secure) != null
                && find(stop.getWindow().getDecorView(), R.id.security_secure).isEnabled());
        return find(stop.getWindow().getDecorView(), R.id.security_secure);
    }

    /**
     * One JSON element per line and direction, with live times under realtimeArrival and scheduled
     * times under scheduledArrival, in the order given and not sorted.
     */
    private static JSONObject entry(String route, int direction, long[] realtimes, long[] schedules) throws Exception {
        JSONArray live = new JSONArray(), planned = new JSONArray();
        for (long t : realtimes) live.put(new JSONObject().put("realtimeArrival", t));
        for (long t : schedules) planned.put(new JSONObject().put("scheduledArrival", t));
        return new JSONObject().put("routeId", route).put("directionId", direction).put("realtimes", live).put("schedules", planned);
    }

    /**
     * Posts body to the given API endpoint for city 1; HomeMapTest sends its crowd reports through
     * it.
     */
    static JSONObject api(String endpoint, JSONObject body) throws Exception {
        return h.r(h.g() + endpoint, body, "POST", 1, null);
    }

    private Route route(String id) throws Exception {
        // Scans every line of the city; a missing id fails the test here rather than passing a
        // null extra to a screen.
        for (Route route : Launcher.await(RoutesKt.getAllRoutes(city, null))) if (route.getRouteId().equals(id)) return route;
        throw new AssertionError("no line " + id);
    }

    /** The line's next trip in a direction, as routes/getTrips gives it. */
    private static Trip trip(String routeId, int direction) throws Exception {
        JSONArray trips = api("routes/getTrips", new JSONObject().put("city_id", 1).put("route_id", routeId))
                .getJSONObject("result").getJSONArray("trips");
        for (int i = 0; i < trips.length(); i++) {
            // The first trip of the requested direction, in the order the API lists them.
            if (trips.getJSONObject(i).getInt("direction_id") == direction) {
                return C.Companion.L().decodeFromString(Trip.Companion.serializer(), trips.getJSONObject(i).toString());
            }
        }
        throw new AssertionError("no trip");
    }

    static Stop stop(String id) throws Exception {
        // Fetches the stop by id and decodes the result object into a Stop.
        JSONObject stop = api("stops/getById", new JSONObject().put("city_id", 1).put("stop_id", id)).getJSONObject("result");
        return C.Companion.L().decodeFromString(Stop.CREATOR.serializer(), stop.toString());
    }

    /** The text of view [id] in row [position] of the list, bound as the list would bind it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static String rowText(RecyclerView list, int position, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Each call creates and binds a fresh holder, independent of the rows on screen, so any
        // position can be read.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((android.widget.TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private static List<String> titles(PagerAdapter adapter) {
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a null page title into "null" rather than throwing.
        for (int i = 0; i < adapter.getCount(); i++) titles.add(String.valueOf(adapter.getPageTitle(i)));
        return titles;
    }

    /** The first view with [id] under [view] (the shown page first, for a pager), or null. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, int id) {
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                ViewPager.LayoutParams params = (ViewPager.LayoutParams) page.getLayoutParams();
                // The shown page is the child whose left edge equals the pager's scroll offset;
                // with scrollX 0, a page at left 1080 is passed over, and decor children such as
                // tabs are skipped.
                if (page.getLeft() - pager.getScrollX() == 0 && !params.isDecor) {
                    View found = find(page, id);
                    if (found != null) return (T) found;
                }
            }
        }
        // When the shown page lacks the id, the search goes on through every child, off-screen
        // pages included.
        if (view.getId() == id) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return (T) found;
            }
        }
        // Null when no view under view has the id.
        return null;
    }
}
