package com.fenrevo.fenrevo;

import static com.fenrevo.fenrevo.OnboardingTest.assertScreen;
import static com.fenrevo.fenrevo.OnboardingTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.activities.PermissionsRequestActivity;
import com.fenrevo.fenrevo.activities.SplashActivity;
import com.fenrevo.fenrevo.activities.WebViewActivity;
import com.microsoft.clarity.d5.l0;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.Map;

import pe.treep.app.R;

/** Web pages: the in-app web view, and links on the remote blacklist opening outside the app. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private static final String PAGE = "https://transit-app.example/ayuda/";
    private static final String STORE = "https://play.google.com/store/apps/details?id=otra.app";

    private Application app;

    @Before
    public void setUp() {
        Screens.startProviders();
        app = RuntimeEnvironment.getApplication();
        l0.b = new String[0]; // a fresh process: remote config's fetch of this run has not completed yet
    }

    @Test
    public void webPageShowsTheUrlUnderItsTitle() {
        WebViewActivity page = open(new Intent().putExtra("url", PAGE).putExtra("title", "Ayuda"));
        assertEquals(PAGE, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("Ayuda", page.getSupportActionBar().getTitle());
        assertFalse(page.isFinishing());
    }

    @Test
    public void blacklistedLinkOpensOutsideTheApp() throws Exception {
        Intent outside = started(launchWithLink(STORE));
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse(STORE), outside.getData());
        assertNull(outside.getComponent());

        Intent inside = started(launchWithLink(PAGE));
        assertScreen(WebViewActivity.class, inside);
        assertEquals(PAGE, inside.getStringExtra("url"));
    }

    // ---- rules ----

    /** On a later launch (terms accepted, permissions asked) a link's page stays on top: the map does not follow it. */
    @Test
    public void laterLaunchWithALinkEndsOnItsPage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(PermissionsRequestActivity.Companion.tosAcceptedKey(), true)
                .putBoolean(PermissionsRequestActivity.Companion.permissionsRequestedKey(), true).apply();
        Activity splash = launchWithLink(PAGE);
        assertScreen(WebViewActivity.class, started(splash));
        assertNull(started(splash));
    }

    /** Inside a page: web links stay in the web view; blacklisted and non-web links go out. */
    @Test
    public void linksInsideAPage() throws Exception {
        remoteConfigFetched();
        WebViewActivity page = open(new Intent().putExtra("url", PAGE));
        WebView web = page.findViewById(R.id.web_view);
        assertFalse(tap(web, "https://transit-app.example/otra/"));
        assertNull(shadowOf(page).getNextStartedActivity());
        for (String link : new String[] {STORE, "tel:+5493510000000"}) {
            assertTrue(link, tap(web, link));
            Intent outside = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(Uri.parse(link), outside.getData());
        }
    }

    /** The share action is offered unless the caller hides it, and shares the page's address. */
    @Test
    public void shareActionUnlessHidden() {
        WebViewActivity page = open(new Intent().putExtra("url", PAGE).putExtra("title", "Ayuda"));
        RoboMenu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.menu_item_share));
        page.onOptionsItemSelected(menu.findItem(R.id.menu_item_share));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(PAGE, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Ayuda", share.getStringExtra(Intent.EXTRA_SUBJECT));

        page = open(new Intent().putExtra("url", PAGE).putExtra("extra-hide-share-action", true));
        menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.menu_item_share));
    }

    /** Without a url the screen closes; opened alone (from a notification) it goes on to the map. */
    @Test
    public void noUrlClosesToTheMap() {
        WebViewActivity page = open(new Intent().putExtra("title", "Ayuda"));
        assertTrue(page.isFinishing());
        assertScreen(MapsActivity.class, shadowOf(page).getNextStartedActivity());
    }

    // ---- helpers ----

    private WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent.setClass(app, WebViewActivity.class)).setup().get();
    }

    /** Starts the app as a notification of the system tray does: the launcher with the link in its extras. */
    private Activity launchWithLink(String link) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("link", link);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Waits for the app's remote config fetch of this run to end (it fills the blacklist). */
    private static void remoteConfigFetched() throws InterruptedException {
        for (int i = 0; i < 500 && l0.b.length == 0; i++) {
            Launcher.idle();
            Thread.sleep(10);
        }
        assertTrue(l0.b.length > 0);
    }

    /** What the web view does when the user follows a link to [url] in the page. */
    private static boolean tap(WebView web, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }
}
