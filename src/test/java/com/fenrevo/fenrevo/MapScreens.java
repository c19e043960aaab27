package com.fenrevo.fenrevo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.fenrevo.fenrevo.activities.MapsActivity;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.standin.MapRendererStandIn;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.microsoft.clarity.d5.l0;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import pe.treep.app.R;

/** What the map tests share: the user, the chosen city and the map screens as the system runs them. */
final class MapScreens {
    private MapScreens() {
    }

    /**
     * Each test starts signed out, with the content providers Android creates before the app
     * (Robolectric does not: Picasso's gives Picasso.get() its context) and an empty Room
     * database (one per process, so one test's cache would be the next one's).
     */
    static void fresh() throws Exception {
        FirebaseAuth.getInstance().signOut();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, app().getPackageName() + ".com.squareup.picasso");
        java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            worker.submit(() -> l0.Y(app()).clearAllTables()).get();
        } finally {
            worker.shutdown();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** City 1 chosen, as the city picker leaves it (pref-current-city, last-city-config-v1). */
    static ConfigCiudad chooseCity() throws Exception {
        return Launcher.await(CitiesKt.getCityConfig(app(), 1));
    }

    /** Signs in an e-mail account (its users/{uid} document, as the back end keeps it, says whether the profile is done) and loads the user, as LoginActivity does. */
    static String signIn(String email, boolean profileDone) throws Exception {
        Launcher.await(FirebaseAuth.getInstance().signInWithCredential(new AuthCredential("password", email)));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("initial_profile_setup", profileDone);
        user.put("nickname", email.substring(0, email.indexOf('@')));
        user.put("email", email);
        Launcher.await(l0.h0().document("users/" + uid).set(user));
        Launcher.await(UalabeeUser.getInstance().initialize(app(), false, true));
        return uid;
    }

    /** Starts the map screen for intent and hands its map to all that asked for it, as Play services would. */
    static MapsActivity openMap(Intent intent) throws Exception {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent.setClass(app(), MapsActivity.class)).setup().get();
        handMap(activity);
        run(500);
        return activity;
    }

    /** Hands a screen's SupportMapFragment the map it asked for with getMapAsync, as Play services would. */
    static GoogleMap handMap(FragmentActivity activity) throws Exception {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        Object helper = field(SupportMapFragment.class, "zza").get(fragment);
        @SuppressWarnings("unchecked")
        List<OnMapReadyCallback> pending = (List<OnMapReadyCallback>) field(helper.getClass(), "zzd").get(helper);
        GoogleMap map = MapRendererStandIn.newMap(activity, fragment.getView());
        for (OnMapReadyCallback callback : new ArrayList<>(pending)) callback.onMapReady(map);
        pending.clear();
        run(500);
        return map;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The map's markers whose tag is of the given type. */
    static <T> List<T> tags(GoogleMap map, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Marker marker : MapRendererStandIn.of(map).markers()) {
            if (type.isInstance(marker.getTag())) out.add(type.cast(marker.getTag()));
        }
        return out;
    }

    /** Taps the row of a list or sheet that shows text (the nearest clickable view holding it). */
    static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) throw new AssertionError("no \"" + text + "\" shown");
        View view = found.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Runs the main looper for about ms (the work it waits for runs on other threads). */
    static void run(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Launcher.idle();
            Thread.sleep(10);
        }
        Launcher.idle();
    }

    /** Runs the main looper until value gives non-null (at most 15 s), and gives it. */
    static <T> T until(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (long end = System.currentTimeMillis() + 15_000; (result = value.get()) == null && System.currentTimeMillis() < end; ) {
            Launcher.idle();
            Thread.sleep(10);
        }
        return result;
    }

    /** A view laid out at size, so that its RecyclerViews bind their rows. */
    static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The screen of type the activity has started (waiting for it), with its request code; other starts are passed over. */
    static ShadowActivity.IntentForResult started(Activity activity, Class<?> type) throws InterruptedException {
        return until(() -> {
            for (ShadowActivity.IntentForResult next; (next = Shadows.shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(type.getName())) return next;
            }
            return null;
        });
    }
}
