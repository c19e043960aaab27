/*
 * Exercises city alerts and user reports through MapsActivity, AlertsActivity and ChatActivity,
 * using the helpers statically imported from MapScreens. Each test starts from fresh(); most then
 * choose the city, sign in and open the map. Report tests walk the sheet in a fixed order:
 * openReportSheet, pickType, pickDuration, describeAndSend. Results are checked on screen, read
 * back from the API with reportsOf, or read from Firestore through l0.h0(). until polls a supplier
 * until it returns non-null and hands back that value.
 */
package com.fenrevo.fenrevo;

import static com.fenrevo.fenrevo.MapScreens.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrevo.fenrevo.activities.AlertsActivity;
import com.fenrevo.fenrevo.activities.ChatActivity;
import com.fenrevo.fenrevo.activities.CompleteProfileActivity;
import com.fenrevo.fenrevo.activities.LoginActivity;
import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.UserReport;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.standin.MapRendererStandIn;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.QuerySnapshot;
import com.microsoft.clarity.c5.p0;
import com.microsoft.clarity.d5.l0;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pe.treep.app.R;

/** Alerts and reports: the city's alerts (Firestore) on the map and in AlertsActivity; user reports sent from the map's report sheet. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Before
    public void signedOut() throws Exception {
        fresh();
    }

    /** Job: the city's alerts are listed on the map, and "see all" opens AlertsActivity, which shows them. */
    @Test
    public void cityAlertsAreShownOnTheMapAndInTheAlertsScreen() throws Exception {
        // chooseCity runs before openMap, so the map loads that city's alerts.
        chooseCity();
        MapsActivity map = openMap(new Intent());
        RecyclerView home = map.findViewById(R.id.recyclerview_alerts);
        // The list has no adapter or items at first, so the test polls until at least one item is
        // shown.
        until(() -> home.getAdapter() != null && home.getAdapter().getItemCount() > 0 ? home : null);
        // Exactly one alert is current for the city in the stored data.
        assertEquals(1, home.getAdapter().getItemCount());

        map.findViewById(R.id.watch_all).performClick();
        // Robolectric records a started activity without launching it, so the test builds
        // AlertsActivity itself from the recorded intent.
        Intent open = started(map, AlertsActivity.class).intent;
        AlertsActivity alerts = Robolectric.buildActivity(AlertsActivity.class, open).setup().get();
        RecyclerView list = alerts.findViewById(R.id.recyclerview_alerts);
        assertEquals("Desvío por obras", ((TextView) list.getChildAt(0).findViewById(R.id.entry_title)).getText().toString());
    }

    /** Job: a user report made in the report sheet (type, duration, text, place) is stored by the API and read back for the city. */
    @Test
    public void reportFromTheSheetIsStoredAndReadBack() throws Exception {
        ConfigCiudad city = chooseCity();
        // The true flag gives an account that is allowed to report, as the test's result shows.
        signIn("ana@example.com", true);
        MapsActivity map = openMap(new Intent());
        openReportSheet(map);
        pickType(map);
        pickDuration(map, 1);
        describeAndSend(map, "Corte de calle por obras");

        // Polls the API until the city has a report and takes the first one; this relies on the
        // city having no other reports at that point.
        JSONObject report = until(() -> reportsOf(city).length() > 0 ? reportsOf(city).optJSONObject(0) : null);
        assertEquals("Corte de calle por obras", report.getString("report_text"));
        assertEquals("traffic", report.getString("report_type"));
        // Duration item 1 is stored as "60". An ordinary account's report starts as "pending".
        assertEquals("60", report.getString("duration"));
        assertEquals("pending", report.getString("status_name"));
        assertEquals("ana", report.getString("user_nickname"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), report.getString("user_id"));
        // The report earns the user two points, which MapEditsTest.addedPoints reads.
        assertEquals("+ 2 puntos", MapEditsTest.addedPoints());
    }

    /** Job: a report sent from the map is a marker on a map opened afterwards; from it the report's details and its comments (the report's chat) open. */
    @Test
    public void sentReportIsAMarkerWhoseCommentsOpen() throws Exception {
        chooseCity();
        String uid = signIn("ana@example.com", true);
        MapsActivity map = openMap(new Intent());
        openReportSheet(map);
        pickType(map);
        pickDuration(map, 1);
        describeAndSend(map, "Pozo enorme en la calle");

        // A second map is opened after sending, so the marker must come from the reports it loads.
        MapsActivity later = openMap(new Intent());
        // Scans the map's markers for one tagged with a UserReport carrying the sent text; null
        // keeps until polling.
        Marker marker = until(() -> {
            for (Marker m : MapRendererStandIn.of(later.googleMap).markers()) {
                if (m.getTag() instanceof UserReport && "Pozo enorme en la calle".equals(((UserReport) m.getTag()).getReportText())) return m;
            }
            return null;
        });
        assertNotNull("no marker for the report", marker);
        MapRendererStandIn.of(later.googleMap).clickMarker(marker);
        // run(500) gives the detail view time to bind the clicked report.
        run(500);
        assertEquals("Pozo enorme en la calle", ((TextView) later.findViewById(R.id.user_report_text)).getText().toString());
        later.findViewById(R.id.chat_button_alert).performClick();
        // The chat intent's "custom-messages-path" names the Firestore collection that holds the
        // report's comments.
        Intent open = started(later, ChatActivity.class).intent;
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        run(500);
        ((EditText) chat.findViewById(R.id.message_edit_text)).setText("Sigue ahí");
        chat.findViewById(R.id.send_button).performClick();
        run(1500);
        // Reads that collection filtered by the sender's uid, so other comments do not affect the
        // check.
        QuerySnapshot comments = Launcher.await(l0.h0().collection(open.getStringExtra("custom-messages-path")).whereEqualTo("user_id", uid).get());
        assertEquals("Sigue ahí", comments.getDocuments().get(0).getString("text"));
    }

    /** Only the city's enabled alerts that have started and not ended are shown. */
    @Test
    public void onlyCurrentAlertsOfTheCityAreShown() throws Exception {
        chooseCity();
        // Each alert breaks one rule, except ends_later: it ended, it has not started, it has not
        // started and has no end (date_to null), it is disabled, or it belongs to city 22.
        long now = System.currentTimeMillis(), day = 86_400_000L;
        alert("ends_later", "1", true, now - day, now + day);
        alert("ended", "1", true, now - 2 * day, now - day);
        alert("not_started", "1", true, now + day, now + 2 * day);
        alert("open_not_started", "1", true, now + day, null);
        alert("disabled", "1", false, now - day, now + day);
        alert("other_city", "22", true, now - day, now + day);

        MapsActivity map = openMap(new Intent());
        // Collects the alert ids on the map until there are at least two, since the stored alert_1
        // and ends_later both qualify.
        Set<String> shown = until(() -> {
            Set<String> ids = new HashSet<>();
            for (Object a : map.alerts) ids.add(((Alert) a).getAlertId());
            return ids.size() >= 2 ? ids : null;
        });
        map.findViewById(R.id.watch_all).performClick();
        List<Alert> passed = started(map, AlertsActivity.class).intent.getParcelableArrayListExtra("extra-alerts");
        // Exactly alert_1 and ends_later are shown, and the list passed in "extra-alerts" has the
        // same two.
        assertEquals(Set.of("alert_1", "ends_later"), shown);
        assertEquals(2, passed.size());
    }

    /** The sheet refuses a report without a type, a duration or a text, or with a text of 150 characters or more; nothing is sent. */
    @Test
    public void incompleteReportIsRefused() throws Exception {
        ConfigCiudad city = chooseCity();
        signIn("ana@example.com", true);
        MapsActivity map = openMap(new Intent());
        openReportSheet(map);

        // Each send lacks one thing in turn: type, duration, then text. The last sends 150 'x'
        // characters, so the longest accepted text is at most 149.
        describeAndSend(map, "Sin tipo");
        assertEquals(map.getString(R.string.please_select_report_type), ShadowToast.getTextOfLatestToast());
        pickType(map);
        describeAndSend(map, "Sin duración");
        assertEquals(map.getString(R.string.please_select_report_duration), ShadowToast.getTextOfLatestToast());
        pickDuration(map, 0);
        describeAndSend(map, "");
        assertEquals(map.getString(R.string.empty_text), ShadowToast.getTextOfLatestToast());
        describeAndSend(map, "x".repeat(150));
        assertEquals(map.getString(R.string.text_too_long), ShadowToast.getTextOfLatestToast());
        // Waits before the read-back so a report wrongly sent would have reached the API.
        run(1000);
        assertEquals(0, reportsOf(city).length());
    }

    /** Reporting needs an account with its profile done: a guest is sent to sign in, a new account to complete the profile. */
    @Test
    public void reportingNeedsAnAccountWithAProfile() throws Exception {
        chooseCity();
        // An anonymous account is a guest, so tapping the report button leads to LoginActivity.
        Launcher.await(FirebaseAuth.getInstance().signInAnonymously());
        MapsActivity guest = openMap(new Intent());
        guest.findViewById(R.id.alert_report_fab).performClick();
        assertNotNull(started(guest, LoginActivity.class));

        // With false, the account has not completed its profile. The button then starts
        // CompleteProfileActivity with city-id "1".
        signIn("nuevo@example.com", false);
        MapsActivity newcomer = openMap(new Intent());
        newcomer.findViewById(R.id.alert_report_fab).performClick();
        assertEquals("1", started(newcomer, CompleteProfileActivity.class).intent.getStringExtra("city-id"));
    }

    /** A report from a verified staff account is stored already validated. */
    @Test
    public void staffReportIsStoredValidated() throws Exception {
        ConfigCiudad city = chooseCity();
        // The staff account's report is stored as "validated" with status_id 1.
        signIn("eva@transitly.example", true);
        MapsActivity map = openMap(new Intent());
        openReportSheet(map);
        pickType(map);
        pickDuration(map, 0);
        describeAndSend(map, "Semáforo roto");

        JSONObject report = until(() -> reportsOf(city).length() > 0 ? reportsOf(city).optJSONObject(0) : null);
        assertEquals("validated", report.getString("status_name"));
        assertEquals(1, report.getInt("status_id"));
    }

    // ---- the user's steps in the report sheet ----

    private static void openReportSheet(MapsActivity map) throws Exception {
        // Waits until map.reportTypes is non-empty before tapping the report button.
        until(() -> map.reportTypes.isEmpty() ? null : map.reportTypes);
        map.findViewById(R.id.alert_report_fab).performClick();
        run(300);
        // The user moves the map to put the sheet's cross on the place of the report.
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-31.4175, -64.1845)));
        // The pause lets the camera move finish, so the sheet takes the new place.
        run(1500);
    }

    private static void pickType(MapsActivity map) {
        RecyclerView types = map.findViewById(R.id.rv_alert_types);
        // Giving the RecyclerView a 1080×300 size makes it lay out its rows; without layout
        // getChildAt(0) is null. The first type is stored as "traffic".
        layOut(types, 1080, 300);
        types.getChildAt(0).performClick();
    }

    private static void pickDuration(MapsActivity map, int item) throws Exception {
        map.findViewById(R.id.report_button_duration).performClick();
        run(200);
        // The duration picker is the latest dialog; item is passed as both position and id.
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, item, item);
        run(200);
    }

    private static void describeAndSend(MapsActivity map, String text) throws Exception {
        ((EditText) map.findViewById(R.id.et_alert_desc)).setText(text);
        map.findViewById(R.id.ok_button).performClick();
        // The pause lets the send finish, or lets the refusal toast appear.
        run(1500);
    }

    /** The city's reports as the app reads them back from the API (userReports/getByCity). */
    private static JSONArray reportsOf(ConfigCiudad city) {
        try {
            // Any failure is wrapped in AssertionError, so callers, including until suppliers,
            // need no try.
            return Launcher.await(p0.e(city)).getJSONArray("result");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A null "to" stores date_to as null, meaning no end. The write is awaited, so the alert
     * exists before the map opens.
     */
    private static void alert(String id, String cityId, boolean enabled, long from, Long to) throws Exception {
        Map<String, Object> alert = new HashMap<>();
        alert.put("city_id", cityId);
        alert.put("variant_id", 1);
        alert.put("enabled", enabled);
        alert.put("title", id);
        alert.put("content", id);
        alert.put("alert_type", "traffic");
        alert.put("date_from", new Timestamp(new Date(from)));
        alert.put("date_to", to == null ? null : new Timestamp(new Date(to)));
        alert.put("created_at", new Timestamp(new Date(from)));
        alert.put("last_modification_time", new Timestamp(new Date(from)));
        alert.put("affected_lines", new ArrayList<>());
        alert.put("location", new com.google.firebase.firestore.GeoPoint(-31.42, -64.19));
        Launcher.await(l0.h0().document("alerts/" + id).set(alert));
    }
}
