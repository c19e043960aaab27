/*
 * Robolectric tests of the crowd-sourced map editors: each test signs in, opens the map, then
 * drives a screen through taps, marker clicks and camera moves. Firestore documents are then read
 * back, filtered by the signed-in user's id, and their fields are checked along with the points
 * toast. Robolectric only records activity starts, so each next screen is built from the intent
 * the previous one started (`started(...).intent`), and results are passed back by hand. Helpers
 * such as `until`, `run`, `tap` and `handMap` come from the static `MapScreens` import, and `home`
 * is the only state the tests share.
 */
package com.fenrevo.fenrevo;

import static com.fenrevo.fenrevo.MapScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.location.Location;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.activities.PathEditActivity;
import com.fenrevo.fenrevo.activities.RouteDetailsActivity;
import com.fenrevo.fenrevo.activities.StopAddRoutesActivity;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.PuntoRecorrido;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.StopArrival;
import com.fenrevo.fenrevo.activities.StopDetailsActivity;
import com.fenrevo.fenrevo.activities.StopEditActivity;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.tasks.RoutesKt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.standin.MapRendererStandIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.gson.Gson;
import com.microsoft.clarity.d5.l0;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pe.treep.app.R;

/** Crowd-sourced map edits: a path report (PathEditActivity), a stop suggestion (StopEditActivity) and a line's report or removal request (feedback), kept in Firestore for review. */
@RunWith(RobolectricTestRunner.class)
public class MapEditsTest {

    /**
     * Map activity opened by the setup; the stop-suggestion test finds stop markers on its
     * `googleMap`.
     */
    private MapsActivity home;

    /** Signed in, on the map (which caches the action types the editors read). */
    @Before
    public void signedIn() throws Exception {
        fresh();
        chooseCity();
        signIn("ana@example.com", true);
        home = openMap(new Intent());
        // The lambda returns null until the key is stored, so no test reaches an editor before the
        // action types are cached.
        until(() -> PreferenceManager.getDefaultSharedPreferences(app()).contains("pref-action-types") ? true : null);
    }

    /** Job: from a line's details, "edit path" opens the editor; a point dragged and saved is a pending path report in global/maintenance/paths. */
    @Test
    public void editedPathIsSentAsAPendingReport() throws Exception {
        PathEditActivity editor = openPathEditor("103", false);
        GoogleMap map = handMap(editor);
        // Index 2 is the third path point, moved to the given coordinates.
        dragPoint(map, 2, new LatLng(-31.4250, -64.1720));
        editor.findViewById(R.id.path_edit_save).performClick();

        DocumentSnapshot report = until(() -> first(pathReports()));
        assertEquals("103", report.getString("line_id"));
        assertEquals(Long.valueOf(1030), report.getLong("path_id"));
        assertEquals("pending", report.getString("status"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), report.getString("user_id"));
        // The report keeps both shapes; the dragged one must differ from the original and pass
        // within 300 m of the drag target.
        assertNotEquals(report.getString("polyline_before"), report.getString("polyline_after"));
        assertTrue(passesNear(report.getString("polyline_after"), new LatLng(-31.4250, -64.1720)));
        // The editor finishes after a successful save, and only then is the points toast checked.
        until(() -> editor.isFinishing() ? true : null);
        // "+ 4 puntos" is the score the toast shows for a path report.
        assertEquals("+ 4 puntos", addedPoints());
    }

    /** The confirm button of a selected point ends its selection: the point controls go. */
    @Test
    public void confirmingASelectedPointEndsItsSelection() throws Exception {
        PathEditActivity editor = openPathEditor("103", false);
        GoogleMap map = handMap(editor);
        List<Marker> points = new ArrayList<>();
        // Only markers tagged with a `PuntoRecorrido` are path points; any other markers on the
        // map are skipped.
        for (Marker m : MapRendererStandIn.of(map).markers()) if (m.getTag() instanceof PuntoRecorrido) points.add(m);
        MapRendererStandIn.of(map).clickMarker(points.get(2));
        // The wait lets the click's selection show the point controls before visibility is read.
        run(300);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.path_edit_point_controls).getVisibility());
        editor.findViewById(R.id.path_edit_confirm).performClick();
        run(300);
        assertEquals(View.GONE, editor.findViewById(R.id.path_edit_point_controls).getVisibility());
    }

    /** Job: a line's options, "report": the text is sent as a path review, or as a request to remove the path; each toast says its action type's points. */
    @Test
    public void lineReportAndRemovalRequestAreSentWithTheirPoints() throws Exception {
        sendLineReport("103", R.id.btnEnviar, "La línea ya no pasa por la plaza");
        // Only one feedback document exists at this point, so the first one is the review.
        DocumentSnapshot report = until(() -> first(mine("feedback")));
        assertEquals("path_review", report.getString("type"));
        assertEquals(Boolean.FALSE, report.getBoolean("delete"));
        assertEquals("+ 5 puntos", addedPoints());

        sendLineReport("101", R.id.btnDelete, "Este recorrido ya no existe");
        // The user now has two feedback documents in no given order, so the removal request is
        // picked by its `delete` flag.
        DocumentSnapshot removal = until(() -> mine("feedback").stream().filter(d -> d.getBoolean("delete")).findFirst().orElse(null));
        assertEquals("Este recorrido ya no existe", removal.getString("feedback"));
        // A removal request earns "+ 6 puntos", against "+ 5 puntos" for a review.
        assertEquals("+ 6 puntos", addedPoints());
    }

    /** An unchanged path is refused; the user's pending report for a path is opened again and updated, not duplicated. */
    @Test
    public void pathReportNeedsAChangeAndIsKeptOnePerPath() throws Exception {
        PathEditActivity unchanged = openPathEditor("101", false);
        GoogleMap first = handMap(unchanged);
        unchanged.findViewById(R.id.path_edit_save).performClick();
        run(300);
        // Saving without a drag shows the validation toast and writes no report.
        assertEquals(unchanged.getString(R.string.send_stop_report_edit_validate), ShadowToast.getTextOfLatestToast());
        assertTrue(pathReports().isEmpty());

        // The same editor, now with a point moved, is saved again, so exactly one report exists.
        dragPoint(first, 2, new LatLng(-31.4100, -64.2040));
        unchanged.findViewById(R.id.path_edit_save).performClick();
        DocumentSnapshot sent = until(() -> first(pathReports()));

        // With `pending` true, the "you have a pending report" dialog is confirmed, so the editor
        // gets the existing report's id.
        PathEditActivity again = openPathEditor("101", true);
        assertEquals(sent.getId(), again.getIntent().getStringExtra("extra-edit-doc-id"));
        dragPoint(handMap(again), 1, new LatLng(-31.4110, -64.2000));
        again.findViewById(R.id.path_edit_save).performClick();
        // `sent` is a fixed snapshot, so this waits until the stored `polyline_after` differs from
        // it, proving the report was rewritten.
        assertNotNull(until(() -> sent.getString("polyline_after").equals(first(pathReports()).getString("polyline_after")) ? null : true));
        // Still one report: the second save updated the document rather than adding one.
        assertEquals(1, pathReports().size());
    }

    /** Job: the stop editor's "add lines" screen; a path of a line unticked and accepted is taken off the stop's lines. */
    @Test
    public void untickedPathIsTakenOffTheStop() throws Exception {
        JSONArray trips = LinesAndStopsTest.api("routes/getTrips", new JSONObject().put("city_id", 1).put("route_id", "102")).getJSONObject("result").getJSONArray("trips");
        ArrayList<StopArrival> lines = new ArrayList<>();
        for (int i = 0; i < trips.length(); i++) lines.add(new Gson().fromJson(new JSONObject().put("trip", trips.get(i)).toString(), StopArrival.class));
        Bundle arrivals = new Bundle();
        arrivals.putParcelableArrayList("stop_arrivals", lines);
        StopAddRoutesActivity add = Robolectric.buildActivity(StopAddRoutesActivity.class, new Intent(app(), StopAddRoutesActivity.class)
                .putExtra("extra-stop", LinesAndStopsTest.stop("C1")).putExtra("extra-config-ciudad", chooseCity()).putExtra("extra-stop-arrivals", arrivals)).setup().get();
        RecyclerView list = add.findViewById(R.id.stop_add_routes_list);
        until(list::getAdapter);
        // The row whose short name is "A" opens the dialog for choosing that line's paths.
        Screens.row(list, R.id.route_short_name, "A").performClick();
        Dialog paths = until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView_select_path) != null ? ShadowDialog.getLatestDialog() : null);
        Screens.rows(paths.findViewById(R.id.recyclerView_select_path));
        // Tapping the "Ciudad Universitaria" path unticks it, so one of the line's paths should
        // remain.
        Screens.withText(paths.getWindow().getDecorView(), "Ciudad Universitaria").performClick();
        paths.findViewById(R.id.btnAccept).performClick();
        add.findViewById(R.id.stop_add_routes_accept).performClick();

        // The accepted list returns in a Bundle under the same keys the screen was opened with.
        List<StopArrival> kept = shadowOf(add).getResultIntent().getBundleExtra("extra-stop-arrivals").getParcelableArrayList("stop_arrivals");
        assertEquals(1, kept.size());
        // The remaining arrival is the path with shape "1021".
        assertEquals("1021", kept.get(0).getTrip().getShapeId());
    }

    /** Job: a stop's options on the map, "suggest changes": the stop moved and a line added is a pending suggestion in global/maintenance/stops. */
    @Test
    public void stopSuggestionFromTheMapIsSent() throws Exception {
        Marker stop = null;
        // Keeps the last marker tagged with stop "C1"; `stop` stays null if none matches.
        for (Marker m : MapRendererStandIn.of(home.googleMap).markers()) if (m.getTag() instanceof Stop && ((Stop) m.getTag()).getStopId().equals("C1")) stop = m;
        MapRendererStandIn.of(home.googleMap).clickMarker(stop);
        StopDetailsActivity details = Robolectric.buildActivity(StopDetailsActivity.class, started(home, StopDetailsActivity.class).intent).setup().get();
        run(1000);
        details.findViewById(R.id.toolbar_options_button).performClick();
        tap(sheet(details, "stop_details_options"), details.getString(R.string.lines_edit_stop));
        StopEditActivity editor = Robolectric.buildActivity(StopEditActivity.class, started(details, StopEditActivity.class).intent).setup().get();
        GoogleMap map = handMap(editor);
        // The stop under edit follows the map centre, so moving the camera moves the stop to these
        // coordinates.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-31.4100, -64.2040)));
        // The wait lets the camera move settle before the stop's new place is read.
        run(1500);

        editor.findViewById(R.id.stop_edit_add_lines).performClick();
        ShadowActivity.IntentForResult addLines = started(editor, StopAddRoutesActivity.class);
        StopAddRoutesActivity lines = Robolectric.buildActivity(StopAddRoutesActivity.class, addLines.intent).setup().get();
        RecyclerView routes = until(() -> { RecyclerView r = lines.findViewById(R.id.stop_add_routes_list); return r.getAdapter() != null ? r : null; });
        TripPlanningTest.rows(routes).get(0).performClick();
        Dialog paths = until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        RecyclerView pathList = paths.findViewById(R.id.recyclerView_select_path);
        // Ticks the first unticked path and stops, so the stop's arrivals grow by one.
        for (View row : TripPlanningTest.rows(pathList)) {
            CompoundButton path = (CompoundButton) find(row, CompoundButton.class);
            if (!path.isChecked()) { path.performClick(); break; }
        }
        paths.findViewById(R.id.btnAccept).performClick();
        lines.findViewById(R.id.stop_add_routes_accept).performClick();
        // Feeds the add-lines screen's result back into the editor, since Robolectric does not
        // deliver it by itself.
        Shadows.shadowOf(editor).receiveResult(addLines.intent, Shadows.shadowOf(lines).getResultCode(), Shadows.shadowOf(lines).getResultIntent());
        editor.findViewById(R.id.stop_edit_send).performClick();

        DocumentSnapshot sent = until(() -> first(mine("global/maintenance/stops")));
        assertEquals("C1", sent.getString("stop_id"));
        assertEquals("pending", sent.getString("status"));
        // 1e-4 degrees of latitude is about 11 m, enough to show the stop moved to the camera
        // centre.
        assertEquals(-31.4100, sent.getGeoPoint("location").getLatitude(), 1e-4);
        // Different before and after sizes show the added line reached the suggestion.
        assertNotEquals(((List<?>) sent.get("arrivals_before_change")).size(), ((List<?>) sent.get("arrivals_after_change")).size());
        until(() -> editor.isFinishing() ? true : null);
        // A stop suggestion earns "+ 3 puntos".
        assertEquals("+ 3 puntos", addedPoints());
    }

    /** The points the editor's toast says the suggestion earns (the seeded action type's pending score). */
    static String addedPoints() {
        // The toast uses a custom view, so the text is read from its `R.id.text` child rather than
        // the toast's own message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, checking `view`
     * itself before its children. It returns null when nothing matches.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    // ---- the user's way to the editors ----

    /** A line's details, options, "edit path" (and, when the user has a pending report for the path, "edit it"). */
    private static PathEditActivity openPathEditor(String routeId, boolean pending) throws Exception {
        RouteDetailsActivity details = openLineOptions(routeId);
        tap(sheet(details, "route_details_options"), details.getString(R.string.lines_edit_path));
        // A pending report for the path makes a dialog appear before the editor opens; this waits
        // for it to show.
        if (pending) until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? true : null);
        // OK on that dialog chooses to edit the pending report, which passes its document id to
        // the editor.
        if (pending) ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        return Robolectric.buildActivity(PathEditActivity.class, started(details, PathEditActivity.class).intent).setup().get();
    }

    /** A line's details with its options sheet opened. */
    private static RouteDetailsActivity openLineOptions(String routeId) throws Exception {
        ConfigCiudad city = chooseCity();
        // Loads the route for city 1 so it can be handed to the details screen as an extra.
        Route route = Launcher.await(RoutesKt.getRouteById(1, routeId));
        Intent open = new Intent(app(), RouteDetailsActivity.class).putExtra("extra-route", route).putExtra("extra-config-ciudad", city);
        RouteDetailsActivity details = Robolectric.buildActivity(RouteDetailsActivity.class, open).setup().get();
        // The wait lets the details screen load before its options button is pressed.
        run(1500);
        details.findViewById(R.id.toolbar_options_button).performClick();
        return details;
    }

    /** A line's details, options, "report", the text written and button tapped in the report dialog. */
    private static void sendLineReport(String routeId, int button, String text) throws Exception {
        RouteDetailsActivity details = openLineOptions(routeId);
        tap(sheet(details, "route_details_options"), details.getString(R.string.send_path_report_title));
        // The report dialog is the latest one shown once it is visible.
        Dialog dialog = until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        ((android.widget.EditText) dialog.findViewById(R.id.etRate)).setText(text);
        // `button` selects the action: `btnEnviar` sends a path review and `btnDelete` a removal
        // request.
        dialog.findViewById(button).performClick();
        // The dialog closing marks the send as handled, so the caller can then query Firestore.
        until(() -> dialog.isShowing() ? null : true);
    }

    /**
     * Waits for the options sheet fragment with `tag`, lets its dialog show, and returns the
     * dialog's root view so items can be found by text.
     */
    static android.view.View sheet(FragmentActivity activity, String tag) throws Exception {
        DialogFragment sheet = until(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag));
        run(200);
        return sheet.getDialog().getWindow().getDecorView();
    }

    /** The user taps the path's point index and drags the map (the point follows its centre) to target. */
    private static void dragPoint(GoogleMap map, int index, LatLng target) throws Exception {
        List<Marker> points = new java.util.ArrayList<>();
        // Throws if the path has fewer than index + 1 points.
        for (Marker m : MapRendererStandIn.of(map).markers()) if (m.getTag() instanceof PuntoRecorrido) points.add(m);
        MapRendererStandIn.of(map).clickMarker(points.get(index));
        run(300);
        map.moveCamera(CameraUpdateFactory.newLatLng(target));
        // The longer wait lets the selected point follow the new camera centre before the caller
        // saves.
        run(1500);
    }

    /**
     * The user's path reports, read from the collection that path edits are written to.
     */
    private static List<DocumentSnapshot> pathReports() {
        return mine("global/maintenance/paths");
    }

    /** Whether the encoded path goes within 300 m of point. */
    private static boolean passesNear(String polyline, LatLng point) {
        // `distanceBetween` writes its result into `metres[0]`.
        float[] metres = new float[1];
        // Only the points from `l0.N` are measured, not the segments between them. A point exactly
        // at the target gives 0 m, so the method returns true. An empty list gives false.
        for (LatLng p : l0.N(polyline)) {
            Location.distanceBetween(p.latitude, p.longitude, point.latitude, point.longitude, metres);
            if (metres[0] < 300) return true;
        }
        return false;
    }

    /**
     * Queries `collection` for documents whose `user_id` is the current user's uid, so the tests
     * see only their own documents.
     */
    static List<DocumentSnapshot> mine(String collection) {
        try {
            return Launcher.await(l0.h0().collection(collection).whereEqualTo("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid()).get()).getDocuments();
        } catch (InterruptedException e) {
            // Wrapping the interruption lets callers, including `until` lambdas, use this without
            // declaring a checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Null on an empty list, so `until(() -> first(...))` keeps waiting until a document exists.
     */
    static DocumentSnapshot first(List<DocumentSnapshot> docs) {
        return docs.isEmpty() ? null : docs.get(0);
    }
}
