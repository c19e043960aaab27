package com.microsoft.clarity.d5;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.preference.PreferenceManager;

import com.amplitude.api.Amplitude;
import com.fenrevo.fenrevo.activities.LoginActivity;
import com.fenrevo.fenrevo.activities.OccupancySurveyActivity;
import com.fenrevo.fenrevo.activities.WebViewActivity;
import com.fenrevo.fenrevo.db.AppDatabase;
import com.fenrevo.fenrevo.objects.ChatMessage;
import com.fenrevo.fenrevo.objects.CityData;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Leg;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.NotifStep;
import com.fenrevo.fenrevo.objects.PlaceAutocomplete;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.SearchResult;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.StopArrival;
import com.fenrevo.fenrevo.objects.Tarjeta;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.Trip;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.fenrevo.fenrevo.objects.WarningLevel;
import com.fenrevo.fenrevo.receivers.NotificationDismissReceiver;
import com.fenrevo.fenrevo.receivers.TripModeReceiver;
import com.fenrevo.fenrevo.services.TripCompanionService;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.StorageReference;
import com.microsoft.clarity.T4.c;
import com.microsoft.clarity.utils.DatabaseKt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The app's shared helpers and the state shared by the trip screens and services: analytics,
 * the Firebase and Room instances, sign-in, sharing links, map bitmaps, geometry and topics.
 * The nested interfaces are the listeners that the screens and adapters pass around.
 * pe.treep.app.R is always written in full here, since the nested R listener hides it.
 */
public class l0 {

    // ---- Shared state ----

    /** URL filters of the web view, from remote config or a push. */
    public static String[] b = new String[0];
    /** User properties that move to the account the user signs in with. */
    public static final String[] a_4 = {
            "acquisition_channel_id", "app_scoring_sent", "app_scoring_sent_at", "country_id",
            "country_name", "current_city", "current_city_id", "location_perm_granted",
            "newsletter_subscribed", "nps_category", "nps_score", "utm_campaign", "utm_medium",
            "utm_source"
    };
    /** Last time the user profile was refreshed, in epoch ms. */
    public static long c;
    /** City id of the trip being followed. */
    public static Integer d_3;
    /** Set when the blocked users list changed, so the chat reloads it. */
    public static boolean e;
    /** Gamification levels. */
    public static ArrayList<Level> k = new ArrayList<>();
    /** Chat warning levels. */
    public static ArrayList<WarningLevel> l = new ArrayList<>();
    /** Firestore id of the live trip share document. */
    public static String n;
    /** Trip sharing is on. */
    public static boolean o_2;
    /** Path of the picture the camera writes, set by n0. */
    public static String p;
    /** The trip service is running a trip. */
    public static boolean q;
    /** Leg the user is on. */
    public static Leg r;
    /** Result being followed. */
    public static SearchResult s;
    /** Upcoming stops of the trip. */
    public static ArrayList<Stop> t;
    /** Closest stop of the trip. */
    public static Stop u;
    /** Receiver of the trip service's results. */
    public static TripModeReceiver v;
    /** Step shown in the trip notification. */
    public static NotifStep w;
    /** Content intent of the trip notification. */
    public static Intent x;

    private static boolean inVehicle;
    private static long inVehicleAt;
    /** A vehicle detection counts for this long after it was seen. */
    private static final long IN_VEHICLE_VALID_MS = TimeUnit.MINUTES.toMillis(10);
    private static final String PREF_LAST_SURVEYED_LEG = "pref-key-occupancy-survey-last-leg";
    private static final String PREF_ROUTES_FAB_SHOWCASE = "pref-key-routes-fab-showcase-shown";

    // ---- Listeners ----

    /** Actions on an arrival row. */
    public interface A {
        void a(StopArrival stopArrival);

        void b(StopArrival stopArrival);

        void c(StopArrival stopArrival);
    }

    /** Actions on a transport card. */
    public interface B {
        void a(Tarjeta card);

        void b(Tarjeta card);

        void c(Tarjeta card);
    }

    /** Actions on a chat message. */
    public interface C {
        void a(String userId, String nickname, String pictureUri, String typeUri, String channelType);

        void b(ChatMessage message);

        void c(String userId, String nickname, String pictureUri, String typeUri, String channelType);

        void d(ChatMessage message);

        void e(ChatMessage message);

        void f(String messageId);
    }

    /** A chat option picked for a user. */
    public interface D {
        void a(String option, int userId);
    }

    /** Delete account tapped. */
    public interface E {
        void a();
    }

    /** Edit path tapped. */
    public interface F {
        void a();
    }

    /** A favourite place picked, with its result if any. */
    public interface G {
        void a(FavPlace place, CommonResult result);
    }

    /** A favourite place to remove. */
    public interface H {
        void a(FavPlace place);
    }

    /** A favourite stop to remove. */
    public interface I {
        void a(Stop stop);
    }

    /** An occupancy option picked. */
    public interface Q {
        void a(int position, Object item);
    }

    /** A row tapped (a) or its secondary action (b). */
    public interface R<T> {
        void a(int position, T item);

        void b(T item);
    }

    /** A trip checked or unchecked, with the number checked. */
    public interface T {
        void a(Trip trip, boolean isChecked, int checkedCount);
    }

    /** A dialog cancelled. */
    public interface U {
        void onCancel();
    }

    /** Report route tapped. */
    public interface Y {
        void a();
    }

    /** A user report tapped. */
    public interface y {
        void a(UserReport report);
    }

    /** An acquisition channel picked. */
    public interface z {
        void a(HashMap item);
    }

    /** "See all stops" toggled on the given pager page. */
    public interface b0 {
        void a(int positionOnViewPager);
    }

    /** Share route tapped. */
    public interface c0 {
        void a();
    }

    /** A stop of a leg tapped. */
    public interface d0 {
        void a(Stop stop, Leg leg);
    }

    /** An arrival removed. */
    public interface e0 {
        void a(StopArrival arrival);
    }

    /** A stop row tapped (a) or long-pressed (b). */
    public interface f0 {
        void a(int position, Stop stop);

        void b(int position, Stop stop);
    }

    /** Transport type survey: one option picked (a), or a whole group (b). */
    public interface h0 {
        void a(JSONObject transportType, String propertyName, int position, int groupId);

        void b(JSONArray transportTypes, boolean isSelected, String propertyName);
    }

    // ---- Analytics ----

    private static boolean amplitudeEnabled() {
        try {
            return FirebaseRemoteConfig.getInstance().getBoolean("amplitude_analytics_enabled");
        } catch (Exception ex) {
            return false;
        }
    }

    /** Logs an analytics event. Analytics never breaks the caller. */
    public static void O0(Context context, String name, Bundle params) {
        missionStep(context, name);
        try {
            FirebaseAnalytics.getInstance(context).logEvent(name, params);
            if (amplitudeEnabled()) {
                Amplitude.getInstance().logEvent(name, A(params));
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /** A step on the unclaimed missions whose needed_action is this action, off the main thread. */
    public static void missionStep(Context context, String action) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> Y(appContext).missionDao().h(action)).start();
    }

    /** Logs an analytics event that happened at the given time (epoch ms). */
    public static void P0(Context context, String name, Bundle params, long timestamp) {
        try {
            Bundle timed = params == null ? new Bundle() : new Bundle(params);
            timed.putLong("timestamp", timestamp);
            FirebaseAnalytics.getInstance(context).logEvent(name, timed);
            if (amplitudeEnabled()) {
                Amplitude.getInstance().logEvent(name, A(params), null, timestamp, false);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /** The bundle as a JSON object (user and event properties). */
    public static JSONObject A(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle == null) return json;
        for (String key : bundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        return json;
    }

    /** Logs an ad shown on a screen. */
    public static void d1(Context context, int adId, String source) {
        Bundle bundle = userBundle();
        bundle.putInt("ad_id", adId);
        bundle.putString("source", source);
        O0(context, "ad_impression", bundle);
    }

    /** Logs a place picked from the search. */
    public static void R0(Context context, PlaceAutocomplete place, String from, int cityId) {
        Bundle bundle = userBundle();
        bundle.putString("from", from);
        bundle.putString("city_id", String.valueOf(cityId));
        bundle.putString("place_name", place.getName());
        bundle.putString("place_category", place.getCategory());
        bundle.putString("place_provider", place.getProvider());
        bundle.putBoolean("from_history", place.getFromHistory());
        if (place.getLocation() != null) {
            bundle.putDouble("place_lat", place.getLocation().latitude);
            bundle.putDouble("place_lng", place.getLocation().longitude);
        }
        O0(context, "place_selected", bundle);
    }

    /** Logs the open of a screen reached from a notification or a link, once per intent. */
    public static void Q0(Activity activity, Intent intent) {
        if (intent == null || !intent.getBooleanExtra("key-is-opened-from-notification-or-deeplink", false)) {
            return;
        }
        Bundle bundle = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        bundle.remove("key-is-opened-from-notification-or-deeplink");
        bundle.putString("screen", activity.getClass().getSimpleName());
        if (intent.getData() != null) bundle.putString("link", intent.getData().toString());
        O0(activity, "opened_from_notification_or_link", bundle);
        intent.removeExtra("key-is-opened-from-notification-or-deeplink");
    }

    private static Bundle userBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        Location location = UalabeeUser.getInstance().getLocation();
        if (location != null) {
            bundle.putDouble("lat", location.getLatitude());
            bundle.putDouble("lng", location.getLongitude());
        }
        return bundle;
    }

    /** Line of the caller, for Crashlytics log lines. */
    public static int k0() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        return trace.length > 1 ? trace[1].getLineNumber() : -1;
    }

    /** Crashlytics keys of the session, set when the map screen starts. */
    public static void u1(Activity activity) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("screen", activity.getClass().getSimpleName());
        crashlytics.setCustomKey("city_id", PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref-current-city", -1));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) crashlytics.setUserId(user.getUid());
    }

    /** Fetches and activates remote config, so the values read next are fresh. */
    public static void U() {
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    // ---- Firebase and Room ----

    public static FirebaseFirestore h0() {
        return FirebaseFirestore.getInstance();
    }

    public static FirebaseDatabase i0() {
        return FirebaseDatabase.getInstance();
    }

    /** The process's one AppDatabase. */
    public static AppDatabase Y(Context context) {
        return DatabaseKt.getDatabase(context);
    }

    // ---- Account ----

    /** The user is signed in with an account (not anonymous). */
    public static boolean B1(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null && !user.isAnonymous();
    }

    /**
     * Opens the sign-in screen; its result comes back to the screen (also one a view belongs to)
     * with request code 3. logPrompt logs the prompt with the screen that asked for it.
     */
    public static void o1(Context context, boolean showGuestLoginButton, boolean logPrompt) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("extra-show-guest-login-button", showGuestLoginButton);
        if (logPrompt) {
            Bundle bundle = userBundle();
            bundle.putString("from", context.getClass().getSimpleName());
            O0(context, "login_prompt_shown", bundle);
        }
        Context host = context;
        while (!(host instanceof Activity) && host instanceof ContextWrapper) {
            host = ((ContextWrapper) host).getBaseContext();
        }
        if (host instanceof Activity) {
            ((Activity) host).startActivityForResult(intent, 3);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Sign-in from the profile entry of a guest: the guest may go on without an account. */
    public static void T0(Activity activity) {
        o1(activity, true, true);
    }

    /** Anonymous sign-in. */
    public static Task<AuthResult> S0(Context context) {
        return FirebaseAuth.getInstance().signInAnonymously();
    }

    /** Keeps the referrer of an invitation link, for the invite written once the user signs in. */
    public static void a1(Context context, String referrerUid, String referrerName, String logEvent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref-key-referrer-uid", referrerUid)
                .putString("pref-key-referrer-name", referrerName)
                .putBoolean("pref-key-install-referred-by-link", true)
                .apply();
        Bundle bundle = userBundle();
        bundle.putString("referrer_uid", referrerUid);
        bundle.putString("referrer_name", referrerName);
        bundle.putString("log_event", logEvent);
        O0(context, "invite_link_open", bundle);
    }

    // ---- Push topics ----

    /** Subscribes to the city's topics. */
    public static void t1(Context context, int cityId) {
        FirebaseMessaging.getInstance().subscribeToTopic("city_" + cityId);
        FirebaseMessaging.getInstance().subscribeToTopic("android_city_" + cityId);
    }

    /** Leaves the topics of the city the user left. */
    public static Task<Void> y1(Activity activity, int lastCityId) {
        return Tasks.whenAll(
                FirebaseMessaging.getInstance().unsubscribeFromTopic("city_" + lastCityId),
                FirebaseMessaging.getInstance().unsubscribeFromTopic("android_city_" + lastCityId));
    }

    /**
     * Joins (or leaves) the topics of signed-in users, and those of the city when cityId is not
     * -1. Joining needs a signed-in account.
     */
    public static Task<Void> r1(Context context, boolean subscribe, int cityId) {
        List<String> topics = new ArrayList<>();
        topics.add("logged_users");
        if (cityId != -1) topics.add("logged_users_city_" + cityId);
        List<Task<Void>> tasks = new ArrayList<>();
        for (String topic : topics) {
            if (!subscribe) {
                tasks.add(FirebaseMessaging.getInstance().unsubscribeFromTopic(topic));
            } else if (B1(context)) {
                tasks.add(FirebaseMessaging.getInstance().subscribeToTopic(topic));
            }
        }
        return Tasks.whenAll(tasks);
    }

    // ---- Favourites ----

    /** Deletes a favourite place, remotely and locally. */
    public static void O(Context context, FavPlace place) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (place.getId() == null || place.getId().isEmpty()) return;
        if (user != null) {
            String collection = place.getType() == null || "saved_place".equals(place.getType())
                    ? "users/" + user.getUid() + "/places" : "/global/users/saved_places";
            h0().collection(collection).document(place.getId()).delete()
                    .addOnFailureListener(ex -> FirebaseCrashlytics.getInstance().recordException(ex));
        }
        Context appContext = context.getApplicationContext();
        new Thread(() -> Y(appContext).savedPlaceDao().c(place.getId())).start();
        Bundle bundle = userBundle();
        bundle.putString("place_type", place.getType());
        O0(context, "remove_fav_place", bundle);
    }

    /**
     * Brings the stored places of the city in line with the loaded ones: first (prune false) the
     * places not stored yet are added, then (prune true) the stored ones no longer loaded are
     * removed.
     */
    public static Task<Void> s1(Context context, boolean prune, ConfigCiudad config, List<?> places) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                Set<String> loadedIds = new HashSet<>();
                if (places != null) {
                    for (Object item : places) {
                        if (item instanceof FavPlace && ((FavPlace) item).getId() != null && !((FavPlace) item).getId().isEmpty()) {
                            loadedIds.add(((FavPlace) item).getId());
                        }
                    }
                }
                if (prune) {
                    for (c row : Y(appContext).savedPlaceDao().b(config.getCityId())) {
                        if (row.l != null && !loadedIds.contains(row.l)) {
                            Y(appContext).savedPlaceDao().c(row.l);
                        }
                    }
                } else if (places != null) {
                    for (Object item : places) {
                        if (!(item instanceof FavPlace)) continue;
                        FavPlace place = (FavPlace) item;
                        if (!loadedIds.contains(place.getId()) || place.getLocation() == null
                                || Y(appContext).savedPlaceDao().a(place.getId()) != null) continue;
                        c row = new c();
                        row.l = place.getId();
                        row.b = place.getName();
                        row.c = place.getAddress();
                        row.d = 1;
                        row.e = place.getLocation().getLatitude();
                        row.f = place.getLocation().getLongitude();
                        row.h = System.currentTimeMillis();
                        row.i = config.getCityId();
                        row.k = config.getCityName();
                        row.j = "home".equals(place.getType()) ? "saved_place_home"
                                : "work".equals(place.getType()) ? "saved_place_work" : "saved_place";
                        Y(appContext).savedPlaceDao().d(row);
                    }
                }
                source.trySetResult(null);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                source.trySetException(ex);
            }
        }).start();
        return source.getTask();
    }

    /**
     * Adds a line to the user's favourites: locally, in Firestore and as a push topic. Fails when
     * the line already is a favourite.
     */
    public static Task<Boolean> v1(Activity activity, int cityId, String routeId, Route route, Map<String, Bundle> favRoutes) {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (favRoutes.containsKey(routeId)) {
            source.trySetException(new IllegalStateException("Line " + routeId + " is already a favourite"));
            return source.getTask();
        }
        if (user == null) {
            source.trySetException(new IllegalStateException("No signed-in user"));
            return source.getTask();
        }
        Route.updateFavRouteSQLite(activity, String.valueOf(cityId), routeId, true);
        Map<String, Object> data = new HashMap<>();
        data.put("city_id", String.valueOf(cityId));
        data.put("color", route.getRouteColor());
        data.put("line_id", routeId);
        data.put("line_name", route.getRouteName());
        data.put("timestamp", FieldValue.serverTimestamp());
        h0().collection("/users/" + user.getUid() + "/lines").add(data)
                .addOnSuccessListener(documentReference -> {
                    Bundle favRoute = new Bundle();
                    favRoute.putString("documentId", documentReference.getId());
                    favRoute.putString("cityId", String.valueOf(cityId));
                    favRoutes.put(routeId, favRoute);
                    route.setFavorite(true);
                    FirebaseMessaging.getInstance().subscribeToTopic("city_" + cityId + "_line_" + routeId);
                    source.trySetResult(true);
                })
                .addOnFailureListener(ex -> {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    source.trySetException(ex);
                });
        return source.getTask();
    }

    // ---- Screens ----

    private static void openWebPage(Activity activity, ConfigCiudad config, String urlKey, int titleRes) {
        String url = FirebaseRemoteConfig.getInstance().getString(urlKey);
        if (url.isEmpty()) return;
        Uri uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("city_id", String.valueOf(config.getCityId()))
                .appendQueryParameter("user_id", UalabeeUser.getInstance().getUserId())
                .build();
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", uri.toString());
        intent.putExtra("title", activity.getString(titleRes));
        activity.startActivity(intent);
    }

    /** Opens the city's marketplace. */
    public static void Y0(Activity activity, ConfigCiudad config) {
        Bundle bundle = userBundle();
        bundle.putString("city_id", String.valueOf(config.getCityId()));
        O0(activity, "marketplace_open", bundle);
        openWebPage(activity, config, "marketplace_url", pe.treep.app.R.string.home_shortcut_title_market);
    }

    /** Opens the city's ticket rewards. */
    public static void Z0(Activity activity, ConfigCiudad config) {
        Bundle bundle = userBundle();
        bundle.putString("city_id", String.valueOf(config.getCityId()));
        O0(activity, "ticket_rewards_open", bundle);
        openWebPage(activity, config, "ticket_rewards_url", pe.treep.app.R.string.ticket_rewards_label);
    }

    /** Opens an app by package, or its store page when it is not installed. */
    public static void q1(String packageName, Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            if (launch.resolveActivity(context.getPackageManager()) == null) {
                launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            }
        }
        if (!(context instanceof Activity)) launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(launch);
        } catch (ActivityNotFoundException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /** Lists the data sources and transport types of the map or the trip. */
    public static void p1(Activity activity, List<?> dataSources, List<TransportType> transportTypes) {
        List<String> lines = new ArrayList<>();
        if (dataSources != null) {
            for (Object source : new HashSet<>(dataSources)) {
                lines.add(activity.getString(pe.treep.app.R.string.data_source_from, String.valueOf(source)));
            }
        }
        if (transportTypes != null) {
            for (TransportType type : transportTypes) lines.add(type.getName());
        }
        new AlertDialog.Builder(activity)
                .setTitle(pe.treep.app.R.string.data_source)
                .setItems(lines.toArray(new CharSequence[0]), null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Shows, once, where the routes button is. */
    public static void i1(Activity activity, View fab) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean(PREF_ROUTES_FAB_SHOWCASE, false)) return;
        prefs.edit().putBoolean(PREF_ROUTES_FAB_SHOWCASE, true).apply();
        TapTargetView.showFor(activity, TapTarget.forView(fab,
                        activity.getString(pe.treep.app.R.string.showcase_maps_routes_button_title),
                        activity.getString(pe.treep.app.R.string.showcase_maps_routes_button_description))
                .outerCircleColor(pe.treep.app.R.color.colorPrimary)
                .textColor(pe.treep.app.R.color.white)
                .cancelable(true));
    }

    /** Hides the soft keyboard when the map comes back. */
    public static void D(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Chooser for a picture: the camera (writing to fileName in the app's pictures folder, whose
     * path is kept in p) or the gallery.
     */
    public static Intent n0(Context context, String fileName) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir, fileName);
        p = file.getAbsolutePath();
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        Intent chooser = Intent.createChooser(gallery, null);
        try {
            Uri output = FileProvider.getUriForFile(context,
                    context.getPackageName() + "." + context.getPackageName() + ".provider", file);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        } catch (IllegalArgumentException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return chooser;
    }

    /** Writes the bitmap to the file (WebP); with no bitmap the file is left empty. */
    public static void H(File file, Bitmap bitmap) {
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Uploads a picture (from the gallery uri, or else the camera file p) as WebP. The task gives
     * the download URL, or "READ_EXTERNAL_STORAGE permission error" when the gallery picture can't
     * be read.
     */
    public static Task<String> z1(StorageReference reference, Context context, Uri uri, Boolean fromGallery) {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Bitmap bitmap = null;
        try {
            if (uri != null) {
                if (Boolean.TRUE.equals(fromGallery) && Build.VERSION.SDK_INT < 33
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    source.trySetResult("READ_EXTERNAL_STORAGE permission error");
                    return source.getTask();
                }
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } else if (p != null) {
                bitmap = BitmapFactory.decodeFile(p);
            }
        } catch (Exception ex) {
            source.trySetException(ex);
            return source.getTask();
        }
        if (bitmap == null) {
            source.trySetException(new IllegalArgumentException("No picture to upload"));
            return source.getTask();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 70, bytes);
        reference.putBytes(bytes.toByteArray())
                .continueWithTask(upload -> {
                    if (!upload.isSuccessful()) throw upload.getException();
                    return reference.getDownloadUrl();
                })
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) source.trySetResult(task.getResult().toString());
                    else source.trySetException(task.getException());
                });
        return source.getTask();
    }

    // ---- Sharing ----

    private static DynamicLink.Builder linkBuilder(String link, String title, String description, String imageUrl, Context context) {
        DynamicLink.SocialMetaTagParameters.Builder meta = new DynamicLink.SocialMetaTagParameters.Builder()
                .setTitle(title)
                .setDescription(description);
        if (imageUrl != null) meta.setImageUrl(Uri.parse(imageUrl));
        return FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(link))
                .setDomainUriPrefix(context.getString(pe.treep.app.R.string.domain_uri_prefix))
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                .setIosParameters(new DynamicLink.IosParameters.Builder(context.getString(pe.treep.app.R.string.ios_bundle_id))
                        .setAppStoreId(context.getString(pe.treep.app.R.string.app_store_id))
                        .build())
                .setSocialMetaTagParameters(meta.build());
    }

    /** Short link to a report, with its preview; shortSuffix picks the short or unguessable path. */
    public static Task<ShortDynamicLink> K(String link, String title, String description, String imageUrl, boolean shortSuffix, Context context) {
        return linkBuilder(link, title, description, imageUrl, context)
                .buildShortDynamicLink(shortSuffix ? ShortDynamicLink.Suffix.SHORT : ShortDynamicLink.Suffix.UNGUESSABLE);
    }

    /**
     * Builds a short link with its preview and opens the share sheet. trackEvent tags the link
     * with the campaign named in its logEvent parameter; returnToParent steps back once the sheet
     * is open.
     */
    public static void l1(String link, String title, String description, String emailTitle, String emailMessage,
                          String imageUrl, Activity activity, boolean returnToParent, boolean trackEvent) {
        DynamicLink.Builder builder = linkBuilder(link, title, description, imageUrl, activity);
        if (trackEvent) {
            String campaign = Uri.parse(link).getQueryParameter("logEvent");
            builder.setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder()
                    .setSource("android").setMedium("share").setCampaign(campaign == null ? "share" : campaign).build());
        }
        builder.buildShortDynamicLink()
                .addOnFailureListener(ex -> FirebaseCrashlytics.getInstance().recordException(ex))
                .addOnSuccessListener(shortLink -> {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
                    send.putExtra(Intent.EXTRA_TEXT, emailMessage + " " + shortLink.getShortLink());
                    try {
                        activity.startActivity(Intent.createChooser(send, emailTitle));
                        if (returnToParent) activity.onBackPressed();
                    } catch (ActivityNotFoundException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                });
    }

    // ---- Location ----

    /** Last known location. */
    @SuppressWarnings("MissingPermission")
    public static Task<Location> j0(Context context) {
        return LocationServices.getFusedLocationProviderClient(context).getLastLocation();
    }

    /** Checks that the device location settings allow a precise location. */
    public static Task<LocationSettingsResponse> c0(Context context) {
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000).build();
        return LocationServices.getSettingsClient(context)
                .checkLocationSettings(new LocationSettingsRequest.Builder().addLocationRequest(request).build());
    }

    /** Marks the user as in a vehicle, or not. */
    public static void j1(boolean value) {
        inVehicle = value;
    }

    /** Time the user was last seen in a vehicle. */
    public static void h1(long time) {
        inVehicleAt = time;
    }

    /** The user was seen in a vehicle lately. */
    public static boolean A1() {
        return inVehicle && System.currentTimeMillis() - inVehicleAt < IN_VEHICLE_VALID_MS;
    }

    /** A task that completes after the delay. */
    public static Task<Void> V(long delay, TimeUnit unit) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).postDelayed(() -> source.trySetResult(null), unit.toMillis(delay));
        return source.getTask();
    }

    // ---- Geometry ----

    /** Distance in whole metres. */
    public static int Q(LatLng from, LatLng to) {
        float[] result = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return Math.round(result[0]);
    }

    /** Midpoint of a segment. */
    public static LatLng l0(LatLng from, LatLng to) {
        return new LatLng((from.latitude + to.latitude) / 2, (from.longitude + to.longitude) / 2);
    }

    /** Bearing in degrees (0 = north, clockwise) from the first point to the second. */
    public static double u(double lat1, double lng1, double lat2, double lng2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLng = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dLng) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Decodes an encoded polyline; null or empty gives an empty list. */
    public static ArrayList<LatLng> N(String encoded) {
        ArrayList<LatLng> points = new ArrayList<>();
        if (encoded == null) return points;
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0, result = 0, b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20 && index < encoded.length());
                value[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    /** Encodes points as a polyline. */
    public static String S(List<LatLng> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (LatLng point : points) {
            long lat = Math.round(point.latitude * 1e5);
            long lng = Math.round(point.longitude * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    /** The stop closest to the position. */
    public static Stop m0(List<Stop> stops, LatLng position) {
        Stop closest = null;
        int best = Integer.MAX_VALUE;
        for (Stop stop : stops) {
            LatLng latLng = stop == null ? null : stop.getLatLng();
            if (latLng == null) continue;
            int distance = Q(latLng, position);
            if (distance < best) {
                best = distance;
                closest = stop;
            }
        }
        return closest;
    }

    /**
     * The leg whose path (from its start through its points to its end) passes closest to the
     * position, measured to its segments; on a tie the later leg. ONLY_TRIPS leaves walks out.
     */
    public static Leg d0(List<Leg> legs, LatLng position, TripCompanionService.LegScope scope) {
        Leg closest = null;
        int best = Integer.MAX_VALUE;
        if (legs == null || position == null) return null;
        for (Leg leg : legs) {
            if (leg == null || (scope == TripCompanionService.LegScope.ONLY_TRIPS && "WALK".equals(leg.getMode()))) {
                continue;
            }
            List<LatLng> path = N(leg.getPoints());
            path.add(0, new LatLng(leg.getFrom().getLat(), leg.getFrom().getLon()));
            path.add(new LatLng(leg.getTo().getLat(), leg.getTo().getLon()));
            for (int i = 0; i < path.size(); i++) {
                int distance = Q(nearestOnSegment(path.get(Math.max(i - 1, 0)), path.get(i), position), position);
                if (distance <= best) {
                    best = distance;
                    closest = leg;
                }
            }
        }
        return closest;
    }

    /** The point of the segment a-b nearest p (on a plane scaled to p's latitude). */
    private static LatLng nearestOnSegment(LatLng a, LatLng b, LatLng p) {
        double k = Math.cos(Math.toRadians(p.latitude));
        double dx = (b.longitude - a.longitude) * k, dy = b.latitude - a.latitude, length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : ((p.longitude - a.longitude) * k * dx + (p.latitude - a.latitude) * dy) / length;
        t = Math.max(0, Math.min(1, t));
        return new LatLng(a.latitude + t * (b.latitude - a.latitude), a.longitude + t * (b.longitude - a.longitude));
    }

    /**
     * The legs as walk and ride in turn, starting and ending with a walk: a missing walk before
     * or after a ride is added with no length.
     */
    public static ArrayList<Leg> q0(CommonResult result) {
        ArrayList<Leg> legs = new ArrayList<>();
        for (Leg leg : result.getLegs()) {
            boolean walk = "WALK".equals(leg.getMode());
            boolean lastWalk = !legs.isEmpty() && "WALK".equals(legs.get(legs.size() - 1).getMode());
            if (!walk && !lastWalk) legs.add(emptyWalk(leg.getFrom(), leg.getStartTime()));
            if (walk && lastWalk) continue;
            legs.add(leg);
        }
        if (!legs.isEmpty() && !"WALK".equals(legs.get(legs.size() - 1).getMode())) {
            Leg last = legs.get(legs.size() - 1);
            legs.add(emptyWalk(last.getTo(), last.getEndTime()));
        }
        return legs;
    }

    private static Leg emptyWalk(com.fenrevo.fenrevo.objects.LegPoint point, long time) {
        Leg walk = new Leg();
        walk.setMode("WALK");
        walk.setFrom(point);
        walk.setTo(point);
        walk.setStartTime(time);
        walk.setEndTime(time);
        return walk;
    }

    /** The transport type with that id, or null. */
    public static TransportType t0(List<TransportType> types, int id) {
        if (types == null) return null;
        for (TransportType type : types) {
            if (type.getTransportTypeId() == id) return type;
        }
        return null;
    }

    // ---- Occupancy survey ----

    private static String legKey(Leg leg) {
        return leg.getTripId() + "|" + leg.getRouteId() + "|" + leg.getFrom().getStopId() + "|" + leg.getStartTime();
    }

    /** The occupancy survey may be shown for this leg: pushes are on and it was not asked yet. */
    public static boolean E(Leg leg, Context context) {
        if (leg == null) return false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(pe.treep.app.R.string.pref_key_push_notifications), true)
                && NotificationManagerCompat.from(context).areNotificationsEnabled()
                && !legKey(leg).equals(prefs.getString(PREF_LAST_SURVEYED_LEG, null));
    }

    /** Shows the occupancy survey notification (id 2001) for the leg. */
    public static void f1(Context context, Leg leg, CommonResult result, String startedFrom) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_LAST_SURVEYED_LEG, legKey(leg)).apply();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        Intent open = new Intent(context, OccupancySurveyActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra("extra-current-leg", leg);
        open.putExtra("extra-common-result", result);
        open.putExtra("extra-started-from", startedFrom);
        open.putExtra("key-is-opened-from-notification-or-deeplink", true);
        Intent dismiss = new Intent(context, NotificationDismissReceiver.class);
        dismiss.putExtra("type", "occupancy_survey_notif_dismiss");
        dismiss.putExtra("started_from", startedFrom);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(pe.treep.app.R.string.trip_important_channel_id))
                .setSmallIcon(pe.treep.app.R.drawable.ic_notification_small)
                .setContentTitle(context.getString(pe.treep.app.R.string.crowd_level))
                .setContentText(context.getString(pe.treep.app.R.string.occupancy_dialog_desc_3))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 2001, open, flags))
                .setDeleteIntent(PendingIntent.getBroadcast(context, 2001, dismiss, flags));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(2001, builder.build());
        Bundle bundle = userBundle();
        bundle.putString("started_from", startedFrom);
        bundle.putString("trip_id", leg.getTripId());
        O0(context, "occupancy_survey_notification_shown", bundle);
    }

    /** Icon of a crowd level (1 to 4). */
    public static int e0(int level) {
        switch (Math.max(1, Math.min(4, level))) {
            case 1:
                return pe.treep.app.R.drawable.ic_crowd_level_1;
            case 2:
                return pe.treep.app.R.drawable.ic_crowd_level_2;
            case 3:
                return pe.treep.app.R.drawable.ic_crowd_level_3;
            default:
                return pe.treep.app.R.drawable.ic_crowd_level_4;
        }
    }

    /** Name of a crowd level (1 to 4). */
    public static String f0(int level) {
        Context context = com.fenrevo.fenrevo.UalabeeApplication.getAppContext();
        switch (Math.max(1, Math.min(4, level))) {
            case 1:
                return context.getString(pe.treep.app.R.string.occupancy_item_title_1);
            case 2:
                return context.getString(pe.treep.app.R.string.occupancy_item_title_2);
            case 3:
                return context.getString(pe.treep.app.R.string.occupancy_item_title_3);
            default:
                return context.getString(pe.treep.app.R.string.occupancy_item_title_4);
        }
    }

    // ---- Notifications ----

    /** Creates a notification channel in a group; silent channels have no sound. */
    public static void L(String id, String name, int importance, boolean silent, boolean vibrate, Context context,
                         NotificationManager manager, String groupId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setGroup(groupId);
        if (silent) channel.setSound(null, null);
        channel.enableVibration(vibrate);
        manager.createNotificationChannel(channel);
    }

    // ---- Snackbars ----

    public static Snackbar U0(View view, int textRes, int duration) {
        return Snackbar.make(view, textRes, duration)
                .setActionTextColor(ContextCompat.getColor(view.getContext(), pe.treep.app.R.color.colorAccent));
    }

    public static Snackbar V0(View view, String text, int duration) {
        return Snackbar.make(view, text, duration)
                .setActionTextColor(ContextCompat.getColor(view.getContext(), pe.treep.app.R.color.colorAccent));
    }

    // ---- Sizes and bitmaps ----

    /** dp to px. */
    public static float I(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** dp to whole px. */
    public static int o0(float dp, Context context) {
        return Math.round(I(dp, context));
    }

    /** A drawable at its own size. */
    public static Bitmap a0(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : o0(24, context);
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : o0(24, context);
        return drawableBitmap(drawable, width, height);
    }

    /** A drawable at the given size in dp. */
    public static Bitmap b0(Context context, int drawableRes, int widthDp, int heightDp) {
        return drawableBitmap(ContextCompat.getDrawable(context, drawableRes), o0(widthDp, context), o0(heightDp, context));
    }

    private static Bitmap drawableBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** A drawable tinted with the colour. */
    public static Drawable C(int drawableRes, int color, Context context) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /** The bitmap tinted with the colour (its shape kept). */
    public static Bitmap x1(Bitmap bitmap, int color) {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(out).drawBitmap(bitmap, 0, 0, paint);
        return out;
    }

    /** The bitmap with the pixels of one colour changed to another, alpha kept. */
    public static Bitmap c1(Bitmap bitmap, int fromColor, int toColor) {
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[out.getWidth() * out.getHeight()];
        out.getPixels(pixels, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == (fromColor & 0xFFFFFF) && Color.alpha(pixels[i]) != 0) {
                pixels[i] = (pixels[i] & 0xFF000000) | (toColor & 0xFFFFFF);
            }
        }
        out.setPixels(pixels, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        return out;
    }

    /** The bitmap scaled to the size in px. */
    public static Bitmap M(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }

    /** A ring: white inside, a stroke of the colour; sizes in dp. */
    public static Bitmap x(Context context, int color, int widthDp, int heightDp, int strokeDp) {
        int width = Math.max(1, o0(widthDp, context));
        int height = Math.max(1, o0(heightDp, context));
        float stroke = I(strokeDp, context);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF oval = new RectF(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawOval(oval, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        canvas.drawOval(oval, paint);
        return bitmap;
    }

    /** A dot of the colour with a white edge, the size in dp. */
    public static Bitmap y(Context context, int color, float sizeDp) {
        int size = Math.max(1, o0(sizeDp, context));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - Math.max(1f, size / 6f), paint);
        return bitmap;
    }

    /** The (round) bitmap inside a ring of the colour, the ring borderPx wide. */
    public static Bitmap q(Bitmap bitmap, int borderPx, int color) {
        int width = bitmap.getWidth() + 2 * borderPx;
        int height = bitmap.getHeight() + 2 * borderPx;
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        canvas.drawBitmap(bitmap, borderPx, borderPx, null);
        return out;
    }

    private static Bitmap roundWithRing(Bitmap image, int size, float ring, int ringColor) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ringColor);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        int inner = Math.max(1, Math.round(size - 2 * ring));
        Bitmap scaled = Bitmap.createScaledBitmap(image, inner, inner, true);
        Bitmap round = Bitmap.createBitmap(inner, inner, Bitmap.Config.ARGB_8888);
        Canvas roundCanvas = new Canvas(round);
        Paint clip = new Paint(Paint.ANTI_ALIAS_FLAG);
        roundCanvas.drawCircle(inner / 2f, inner / 2f, inner / 2f, clip);
        clip.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        roundCanvas.drawBitmap(scaled, 0, 0, clip);
        canvas.drawBitmap(round, ring, ring, null);
        return out;
    }

    /** Marker of a user report: its icon in a ring, orange while not validated; size in dp. */
    public static Bitmap z(UserReport report, float sizeDp, Bitmap image, Context context) {
        int ringColor = ContextCompat.getColor(context, report.getStatusId() == 0
                ? pe.treep.app.R.color.alert_holo_orange_light : pe.treep.app.R.color.colorPrimary);
        return roundWithRing(image, Math.max(2, o0(sizeDp, context)), I(2, context), ringColor);
    }

    /** Marker of an affected stop: its icon in a red ring borderDp wide. */
    public static BitmapDescriptor Z(Bitmap bitmap, Context context, int borderDp) {
        float border = I(borderDp, context);
        int size = Math.round(Math.max(bitmap.getWidth(), bitmap.getHeight()) + 2 * border);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        paint.setColor(ContextCompat.getColor(context, pe.treep.app.R.color.red_accent));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, null);
        canvas.drawCircle(size / 2f, size / 2f, (size - border) / 2f, paint);
        return BitmapDescriptorFactory.fromBitmap(out);
    }

    /** Ad marker: the container tinted with the colour, the ad's icon in its upper square. */
    public static Bitmap v(Bitmap container, Bitmap icon, Context context, int colorRes) {
        Bitmap out = x1(container, ContextCompat.getColor(context, colorRes));
        Canvas canvas = new Canvas(out);
        int side = Math.min(out.getWidth(), out.getHeight());
        int inset = Math.round(side * 0.2f);
        canvas.drawBitmap(icon, null, new Rect(inset, inset, side - inset, side - inset), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** Bike station marker: the logo at sizePx with the number of bikes in a badge. */
    public static BitmapDescriptor w(Context context, Bitmap logo, int bikesAvailable, int sizePx) {
        int size = Math.max(2, sizePx);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        int logoSize = Math.round(size * 0.8f);
        canvas.drawBitmap(logo, null, new Rect(0, size - logoSize, logoSize, size), new Paint(Paint.FILTER_BITMAP_FLAG));
        float radius = size * 0.22f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, bikesAvailable > 0
                ? pe.treep.app.R.color.holo_green_light : pe.treep.app.R.color.red_accent));
        canvas.drawCircle(size - radius, radius, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius * 1.2f);
        paint.setFakeBoldText(true);
        canvas.drawText(String.valueOf(bikesAvailable), size - radius, radius - (paint.descent() + paint.ascent()) / 2, paint);
        return BitmapDescriptorFactory.fromBitmap(out);
    }

    /**
     * Step mark of the trip notification: a filled dot to start walking, a dotted line to walk, a
     * ring of the stop's transport colour to wait, a solid line to ride.
     */
    public static Bitmap s0(TripCompanionService.StepType type, Stop stop, Context context) {
        int size = o0(24, context);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, pe.treep.app.R.color.colorPrimary));
        float center = size / 2f;
        switch (type) {
            case INIT_WALK:
                canvas.drawCircle(center, center, size / 4f, paint);
                break;
            case WALK:
                for (float dotY = size / 8f; dotY < size; dotY += size / 4f) {
                    canvas.drawCircle(center, dotY, size / 12f, paint);
                }
                break;
            case STOP_WAIT:
                if (stop != null && stop.getTransportType() != null && stop.getTransportType().getColor() != null) {
                    String hex = stop.getTransportType().getColor();
                    try {
                        paint.setColor(Color.parseColor(hex.startsWith("#") ? hex : "#" + hex));
                    } catch (IllegalArgumentException ignored) {
                        // keeps the primary colour
                    }
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(size / 8f);
                canvas.drawCircle(center, center, size / 3f, paint);
                break;
            default:
                canvas.drawRect(center - size / 10f, 0, center + size / 10f, size, paint);
        }
        return out;
    }
}
