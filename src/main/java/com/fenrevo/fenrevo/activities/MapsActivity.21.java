package com.fenrevo.fenrevo.activities;
import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.AffectedRoute;
import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.BocaExpendio;
import com.fenrevo.fenrevo.objects.CityBikesStation;
import com.fenrevo.fenrevo.objects.ConnectionHeartbeat;
import com.fenrevo.fenrevo.objects.GpsArrival;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.U4.g;
import com.microsoft.clarity.c5.p0;
import com.microsoft.clarity.d5.G;
import com.microsoft.clarity.d5.l0;
import com.microsoft.clarity.f1.f;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;

import pe.treep.app.R;

/**
 * Main map screen. It wires the map, its marker and camera listeners, remote config, the messaging
 * token and the bottom sheet.
 */
public class MapsActivity extends b implements OnMapReadyCallback {

    public FrameLayout bottomSheetContainer;
    public BottomNavigationView bottomNav;
    public ExtendedFloatingActionButton fabRoute;
    public ExtendedFloatingActionButton fabSecondary;
    public f bottomSheetBehavior;
    public GoogleMap googleMap;
    public SharedPreferences prefs;
    public LinearLayout heartbeatContainer;
    public SharedPreferences appPrefs;
    public final ArrayList markers = new ArrayList<>();
    public z0 placesAdapter;
    public boolean appLastReview = true;
    public String cityName2;
    public RelativeLayout mapContainer2;
    public ImageView iconView2;
    public Dialog dialog;
    public ConstraintLayout mainLayout;
    public View overlayView;
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();
    public boolean firstLoad = true;
    public Route route;
    public SharedPreferences sessionPrefs;
    public ImageView arrowDownIcon;
    public Handler secondaryHandler;
    public Handler mainHandler;
    public File cacheFile;
    public final ArrayList pendingMarkers = new ArrayList<>();
    public boolean isAnimating = false;
    public long lastUpdateTime = 0L;
    /**
     * Starts as the string "-1" rather than null.
     */
    public String selectedRouteId = "-1";
    public boolean mapReady = false;
    public int bottomPaddingDp;
    /**
     * Role passed with a location lookup. The camera idle handler uses REPORT.
     */
    public enum LocationRole {
        FROM,
        DESTINATION,
        REPORT
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkForAppUpdate();
        // The theme is set before setContentView so the inflated layout picks it up.
        setTheme(R.style.UalabeeTheme);
        setContentView(R.layout.activity_maps);
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    // A failed token fetch is ignored, and no fcm_token property is written.
                    if (!task.isSuccessful()) {
                        return;
                    }

                    String token = task.getResult();
                    UalabeeUser.getInstance().setUserProperty(MapsActivity.this, "fcm_token", token);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        l0.B1(this);
        cacheFile = new File(getFilesDir().getPath() + "/images/reports/tmp_report_pic.webp");
        appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        setTitle(getResources().getString(R.string.map_activity_description, getResources().getString(R.string.app_name)));
        // The first user id stored is kept, and later launches never overwrite it.
        if (appPrefs.getString("pref-key-previous-user-id", null) == null) {
            appPrefs.edit().putString("pref-key-previous-user-id", UalabeeUser.getInstance().getUserId()).apply();
        }
        setTitle(R.string.map_activity_description);

        // onCreate runs on the main thread, so both handlers post to the main looper.
        secondaryHandler = new Handler(Looper.myLooper());
        mainHandler = new Handler(Looper.myLooper());

        // The fetched values are activated only on success; on failure the previously active
        // values remain. Registering the listener with the activity ties it to the activity's
        // lifecycle.
        FirebaseRemoteConfig.getInstance().fetch(300).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    FirebaseRemoteConfig.getInstance().activate();
                } else{
                    Log.e(MapsActivity.class.getSimpleName(), task.getException().toString(), task.getException());
                    FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + MapsActivity.class.getSimpleName() + "." + new Object() {}.getClass().getEnclosingMethod().getName() + ":Route: " + l0.k0());
                    FirebaseCrashlytics.getInstance().recordException(task.getException());
                }
            }
        });

        l0.u1(this);
        setupViews();

        updateProfileUI();
        handleIntentAction();
    }
    @Override
    public void onDestroy() {
        // On destroy the update info is fetched, and a downloaded update is completed in the
        // success listener.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> completeDownloadedUpdate(appUpdateManager,appUpdateInfo));
        super.onDestroy();
    }

    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        googleMap = map;

        // Top padding equals the measured height of mapContainer2, so this only takes effect once
        // that view has been laid out; a height of 0 leaves no top padding. Bottom padding is
        // bottomPaddingDp scaled by 1.1 and passed through l0.I, then truncated by the int cast;
        // with 56 it is 61.6 before conversion.
        map.setPadding(0, mapContainer2.getHeight(), 0, (int) l0.I((float) (bottomPaddingDp * 1.1), this));

        // The bottom margin uses a larger factor (1.13) than the map padding, so with 56 it is
        // 63.28 against 61.6.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mainLayout.getLayoutParams();
        // Establecer márgenes (left, top, right, bottom)
        params.setMargins(
                0, // left margin
                0,   // top margin
                0, // right margin
                (int) l0.I((float) (bottomPaddingDp * 1.13), this)  // bottom margin
        );
        mainLayout.setLayoutParams(params);

        // The sheet adds 8 before scaling, so with 56 the bottom padding is (56 + 8) * 1.1 = 70.4
        // before l0.I and truncation.
        bottomSheetContainer.setPadding(0, mapContainer2.getHeight(), 0, (int) l0.I((float) ((bottomPaddingDp + 8) * 1.1), this));

        if (googleMap == null) {
            return;
        }

        String onBoardingGroup = FirebaseRemoteConfig.getInstance().getString("show_onboarding_showcase");

        UalabeeUser.getInstance().setUserProperty(this, "ex_onboarding_showcase_group", onBoardingGroup);
        UalabeeUser.getInstance().setUserProperty(this, "ex_hints_group", FirebaseRemoteConfig.getInstance().getString("ex_hints_group"));
        // Only the exact value "A" takes the hint path. Any other value, including the empty
        // string returned for a missing key, runs the showcase.
        if (onBoardingGroup.equals("A")) {
            showAiAssistantHint();
            showReportTooltip();
            fabRoute.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_report_alert_2, null));
            fabRoute.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.alert_holo_orange_light)));
        } else {
            startShowcase();
            // The initial camera is set only while the showcase has not been marked as shown.
            if (!prefs.getBoolean("pref-key-showcase-shown", false)) {
                setupInitialMapCamera();
            }
        }

        applyMapStyle(googleMap, this);

        loadMapData();
        fetchGlobalConfig();
        updateMyLocationButton();

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker marker) {

                if (marker.getTag() instanceof AdMarker) {
                    AdMarker adMarker = (AdMarker) marker.getTag();
                    if (getSelectedRoutes(MapsActivity.this) != null) {
                        for (Ad ad : (ArrayList<Ad>) getSelectedRoutes(MapsActivity.this)) {
                            if (ad.getAd_id() == adMarker.getAd_id()) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("ad_marker_id", adMarker.getId());
                                bundle.putInt("ad_id", adMarker.getAd_id());
                                bundle.putString("ad_category", ad.getCategories_key());
                                bundle.putString("ad_subcategory", ad.getSubcategories_key());
                                if (UalabeeUser.getInstance().getLocation() != null) {
                                    bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                    bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                }
                                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                                bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
                                bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                                l0.O0(MapsActivity.this, "custom_ad_marker_clicked", bundle);
                                handleAdMarker(MapsActivity.this, adMarker);
                            }
                        }
                    }
                    // Ad markers always consume the click, even when no selected Ad matches. One
                    // event is logged and handled for each Ad whose id matches.
                    return true;
                }

                if (marker.getTag() instanceof Alert) {
                    Alert alert = (Alert) marker.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putString("alert_id", alert.getAlertId());
                    if (UalabeeUser.getInstance().getLocation() != null) {
                        bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                        bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                    }
                    bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                    bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                    bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
                    bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                    l0.O0(MapsActivity.this, "alert_marker_clicked", bundle);
                    new g(MapsActivity.this, alert, getClass().getName(), String.valueOf(getCityConfig2(MapsActivity.this).getCityId())).show();
                    return true;
                }

                if (marker.getTag() instanceof Stop){
                    onMarkerClick2(MapsActivity.this, marker);
                    return true;
                } else {
                    boolean isUserReport = marker.getTag() instanceof UserReport;
                    if (isUserReport) {
                        // A report marker opens its details only when isCameraMoved is false.
                        // Otherwise the click falls through to showInfoWindow.
                        if (!isCameraMoved(MapsActivity.this)) {
                            showUserReportMarker(MapsActivity.this, ((UserReport) marker.getTag()), marker);
                        }
                    } else {
                        if (marker.getTag() instanceof CityBikesStation) {
                            CityBikesStation station = (CityBikesStation) marker.getTag();
                            Bundle bundle = new Bundle();
                            bundle.putString("id", station.getStationId());
                            bundle.putDouble("station_lat", station.getLat());
                            bundle.putDouble("station_lng", station.getLng());
                            bundle.putString("name", station.getName());
                            bundle.putString("address", station.getAddress());
                            bundle.putInt("bikes_available", station.getBikesAvailable());
                            bundle.putInt("docks_available", station.getDocksAvailable());
                            bundle.putLong("last_reported", station.getLastReported());
                            if (UalabeeUser.getInstance().getLocation() != null) {
                                bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                            }
                            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                            bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                            bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
                            bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                            l0.O0(MapsActivity.this, "custom_bike_station_clicked", bundle);
                            showBikeStationDetails(station, getCityConfig2(MapsActivity.this), MapsActivity.this);
                            return true;
                        } else{
                            boolean isGpsArrival = marker.getTag() instanceof GpsArrival;
                            if (marker.getTag() instanceof BocaExpendio) {
                                BocaExpendio bocaExpendio = (BocaExpendio) marker.getTag();
                                Bundle bundle = new Bundle();
                                bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                                bundle.putString("os", "android");
                                if (UalabeeUser.getInstance().getLocation() != null) {
                                    bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                    bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                }
                                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                                bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
                                bundle.putString("address", bocaExpendio.getAddress());
                                bundle.putDouble("refill_spot_lat", bocaExpendio.getLatitude());
                                bundle.putDouble("refill_spot_lng", bocaExpendio.getLongitude());
                                l0.O0(MapsActivity.this, "recharge_kiosk_marker_click", bundle);
                            } else if (marker.getTag() instanceof ConnectionHeartbeat) {
                                Dialog dialog = new Dialog(MapsActivity.this);
                                dialog.setContentView(R.layout.dialog_connection_heartbeat);
                                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlideVertical;
                                TextView level = (TextView) dialog.findViewById(R.id.level);
                                TextView points = (TextView) dialog.findViewById(R.id.points);
                                TextView joinedSince = (TextView) dialog.findViewById(R.id.joined_since);
                                LottieAnimationView loader = (LottieAnimationView) dialog.findViewById(R.id.loader);
                                SimpleDraweeView imageView = (SimpleDraweeView) dialog.findViewById(R.id.icon);
                                Button okButton = (Button) dialog.findViewById(R.id.ok_button);
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                ConnectionHeartbeat connectionHeartbeat = (ConnectionHeartbeat) marker.getTag();
                                imageView.setImageURI(connectionHeartbeat.getCustom_marker_url());
                                // The 'Z' is quoted, so it is matched as a literal character. The
                                // timestamp is then read in the device default time zone, not as
                                // UTC.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                l0.h0().document("/users/" + connectionHeartbeat.getUser_id()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                        // The loader is hidden on every completion, success or
                                        // failure.
                                        loader.setVisibility(View.GONE);
                                        new com.microsoft.clarity.X7.e().h(new Date(System.currentTimeMillis() - (60 * 60 * 24 * 30) * 1000L));
                                        int score = 0;
                                        Level userLevel = null;
                                        // Fallback creation time is 30 days back. 60*60*24*30 =
                                        // 2,592,000 seconds still fits in an int, and multiplying
                                        // by 1000L widens the product to long (2,592,000,000 ms).
                                        // With a plain int 1000 the product would pass
                                        // 2,147,483,647 and wrap negative.
                                        long userCreationTime = System.currentTimeMillis() - (60 * 60 * 24 * 30) * 1000L;
                                        if (task.isSuccessful() && task.getResult().exists()) {
                                            DocumentSnapshot document = task.getResult();
                                            // If creation_time is absent, the joined text is left
                                            // as laid out, but the logged creation time still
                                            // falls back to 30 days back.
                                            if (document.contains("creation_time")) {
                                                try {
                                                    String joinedDate = new com.microsoft.clarity.X7.e().h(sdf.parse(document.getString("creation_time")));
                                                    userCreationTime = sdf.parse(document.getString("creation_time")).getTime();
                                                    joinedSince.setText(Html.fromHtml(getString(R.string.heartbeat_joined_since, joinedDate)));
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    String joinedDate = new com.microsoft.clarity.X7.e().h(new Date(System.currentTimeMillis() - (60 * 60 * 24 * 30) * 1000L));
                                                    joinedSince.setText(Html.fromHtml(getString(R.string.heartbeat_joined_since, joinedDate)));
                                                }
                                            }
                                            // If score is absent, the points text is not touched,
                                            // and 0 is what gets logged.
                                            if (document.contains("score")) {
                                                score = document.getLong("score").intValue();
                                                points.setText(Html.fromHtml(getString(R.string.heartbeat_score, score)));
                                            } else {
                                                score = 0;
                                            }
                                            if (document.contains("level")) {
                                                String levelId = document.getString("level");
                                                for (Object item : l0.k) {
                                                    Level level2 = (Level) item;
                                                    if (level2.getId().equals(levelId)) {
                                                        userLevel = level2;
                                                        break;
                                                    }
                                                }
                                                if (userLevel != null) {
                                                    level.setText(Html.fromHtml(getString(R.string.heartbeat_level, userLevel.getName())));
                                                } else {
                                                    // With no matching level id the first entry of l0.k
                                                    // is used. l0.k must therefore hold at least one
                                                    // Level, or get(0) throws inside this callback.
                                                    userLevel = (Level) l0.k.get(0);
                                                    level.setText(Html.fromHtml(getString(R.string.heartbeat_level, ((Level) l0.k.get(0)).getName())));
                                                }
                                            } else {
                                                userLevel = (Level) l0.k.get(0);
                                                level.setText(Html.fromHtml(getString(R.string.heartbeat_level, ((Level) l0.k.get(0)).getName())));
                                            }
                                        } else {
                                            // When the user document fails to load or does not
                                            // exist, the dialog falls back to the first level,
                                            // score 0 and a join date 30 days back.
                                            userLevel = (Level) l0.k.get(0);
                                            level.setText(Html.fromHtml(getString(R.string.heartbeat_level, ((Level) l0.k.get(0)).getName())));
                                            points.setText(Html.fromHtml(getString(R.string.heartbeat_score, 0)));
                                            String joinedDate = new com.microsoft.clarity.X7.e().h(new Date(System.currentTimeMillis() - (60 * 60 * 24 * 30) * 1000L));
                                            joinedSince.setText(Html.fromHtml(getString(R.string.heartbeat_joined_since, joinedDate)));
                                        }
                                        Bundle bundle = new Bundle();
                                        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                                        bundle.putString("os", "android");
                                        if (UalabeeUser.getInstance().getLocation() != null) {
                                            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                        }
                                        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                                        bundle.putString("city_id", Integer.toString(getCityConfig2(MapsActivity.this).getCityId()));
                                        bundle.putString("hb_user_id", connectionHeartbeat.getUser_id());
                                        // userLevel is never null here, because every branch above
                                        // assigns it.
                                        bundle.putString("hb_user_level", userLevel.getName());
                                        bundle.putString("hb_user_level_id", userLevel.getId());
                                        bundle.putInt("hb_user_score", score);
                                        bundle.putLong("hb_user_creation_time", userCreationTime);
                                        if (connectionHeartbeat.getLat() != null) {
                                            bundle.putDouble("hb_lat", connectionHeartbeat.getLat());
                                        }
                                        if (connectionHeartbeat.getLng() != null) {
                                            bundle.putDouble("hb_lng", connectionHeartbeat.getLng());
                                        }
                                        l0.O0(MapsActivity.this, "heartbeat_marker_click", bundle);
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
                }
                // Markers tagged as UserReport, BocaExpendio, ConnectionHeartbeat, GpsArrival or
                // anything else reach this point. Returning true here stops the map's default
                // camera move on click.
                marker.showInfoWindow();
                return true;
            }
        });

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            // Kept on this listener instance, so it survives between idle events.
            public LatLng lastCenter;

            @Override
            public void onCameraIdle() {
                if (lastCenter != null) {
                    // While lastCenter is set, an idle within 10 of it returns early. That skips
                    // every reload, the pending-alert check and the ad impression pass below. The
                    // first idle only records lastCenter and goes on.
                    if (l0.Q(lastCenter, getGoogleMap(MapsActivity.this).getCameraPosition().target) < 10) {
                        // El movimiento de la cámara es menor a 10 metros, no hacemos nada
                        lastCenter = getGoogleMap(MapsActivity.this).getCameraPosition().target;
                        return;
                    }
                } else {
                    lastCenter = getGoogleMap(MapsActivity.this).getCameraPosition().target;
                }

                if (getAnchorView(MapsActivity.this).getVisibility() == View.VISIBLE) {
                    getAnchorView(MapsActivity.this).setAlpha(1f);
                    getAnchorView(MapsActivity.this).animate().scaleX(1).start();
                    getAnchorView(MapsActivity.this).animate().scaleY(1).start();
                }
                // When the camera target is outside getMapBounds, no route, report or heartbeat
                // loading happens. The pending alert, marker refresh and impression steps further
                // down still run.
                if (getMapBounds(MapsActivity.this).contains(getGoogleMap(MapsActivity.this).getCameraPosition().target)) {
                    if (isRouteVisible(MapsActivity.this)) {
                        if (!isOnline(MapsActivity.this)) {
                            placeMarkerAt(MapsActivity.this, 1000.0, getGoogleMap(MapsActivity.this).getCameraPosition().target);
                        } else {
                            setBusy3(MapsActivity.this, false);
                        }
                    } else {
                        // A report reload needs three things. G.Companion.r() must be false, no
                        // report request may be in flight (setReportOpen acts as that flag), and
                        // the camera target must be at least 40 away by l0.Q from the point of the
                        // last successful load. A null last point forces the first load.
                        if (!G.Companion.r() && !isReportOpen(MapsActivity.this) && (getReportLatLng(MapsActivity.this) == null || l0.Q(getReportLatLng(MapsActivity.this), getGoogleMap(MapsActivity.this).getCameraPosition().target) >= 40)) {
                            setReportOpen(MapsActivity.this, true);
                            p0.c(getGoogleMap(MapsActivity.this).getCameraPosition().target, getGoogleMap(MapsActivity.this).getCameraPosition().zoom, getCityConfig2(MapsActivity.this)).addOnCompleteListener(task -> onUserReportsLoaded(task));
                        }
                        if (!isCameraMoved(MapsActivity.this)) {
                            if (!G.Companion.r()) {
                                final float zoom = getGoogleMap(MapsActivity.this).getCameraPosition().zoom;
                                    // Heartbeats use the same gate as reports, with their own flag
                                    // (setFavoriteOpen) and their own last point (getCityCenter).
                                    // The zoom captured here is the one handed to
                                    // onHeartbeatsLoaded, not the zoom current when the reply
                                    // arrives.
                                    if (!isFavoriteOpen(MapsActivity.this) && (getCityCenter(MapsActivity.this) == null || l0.Q(getCityCenter(MapsActivity.this), getGoogleMap(MapsActivity.this).getCameraPosition().target) >= 40)) {
                                        setFavoriteOpen(MapsActivity.this, true);
                                        com.microsoft.clarity.c5.r.b(getGoogleMap(MapsActivity.this).getCameraPosition().target, zoom, getCityConfig2(MapsActivity.this), getSharedPrefs(MapsActivity.this).getBoolean(getString(R.string.pref_key_public_heartbeat), false)).addOnCompleteListener(task -> onHeartbeatsLoaded(zoom, task));
                                    }
                                TransportType transportType = new TransportType(5, "", "", "", "", false, null, "");
                                // contains() goes through TransportType.equals. The probe carries
                                // only the number 5 and blank or null fields, so the match depends
                                // on how equals compares those fields.
                                if (getCityConfig2(MapsActivity.this).getTransportTypes().contains(transportType)) {
                                    moveCamera(MapsActivity.this, getGoogleMap(MapsActivity.this).getCameraPosition().zoom, getGoogleMap(MapsActivity.this).getCameraPosition().target);
                                }
                            }
                        } else {
                            if (getLoadTask(MapsActivity.this).isComplete()) {
                                // A fresh token source is made only when the previous load task
                                // has finished. A task still running keeps sharing the old token,
                                // so cancelling it also cancels the new request.
                                cancellationSource = new CancellationTokenSource();
                            }
                            setLoadTask(MapsActivity.this,
                                    fetchCityTask(MapsActivity.this, getCityConfig2(MapsActivity.this), getGoogleMap(MapsActivity.this).getCameraPosition().target, LocationRole.REPORT, cancellationSource.getToken())
                            );
                            getListLayout(MapsActivity.this).animate().setDuration(200).alpha(1).withStartAction(new Runnable() {
                                @Override
                                public void run() {
                                    getListLayout(MapsActivity.this).setVisibility(View.VISIBLE);
                                }
                            }).start();
                            getStatusView(MapsActivity.this).animate().setDuration(200).alpha(0).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    getStatusView(MapsActivity.this).setVisibility(View.GONE);
                                }
                            }).start();
                            com.microsoft.clarity.c5.l.c(getGoogleMap(MapsActivity.this).getCameraPosition().target, getCityConfig2(MapsActivity.this), MapsActivity.this).addOnCompleteListener(new OnCompleteListener() {
                                @Override
                                public void onComplete(@NonNull Task task) {
                                    if (task.isSuccessful()) {
                                        ArrayList newAffectedRoutes = (ArrayList) task.getResult();
                                        runOnUiThread(() -> {

                                            getSearchResults(MapsActivity.this).clear();
                                            if (newAffectedRoutes != null) {
                                                getSearchResults(MapsActivity.this).addAll(newAffectedRoutes);
                                            }

                                            if (!getSearchResults(MapsActivity.this).isEmpty()) {
                                                ArrayList<AffectedRoute> value = new ArrayList<>();
                                                for (int i = 0; i < getSearchResults(MapsActivity.this).size(); i++) {
                                                    if (i > 0) {
                                                        // Only consecutive entries with the same route id
                                                        // are dropped, so the input must arrive grouped by
                                                        // route id. For example A, A, B, A becomes A, B, A,
                                                        // not A, B.
                                                        if (!((AffectedRoute) getSearchResults(MapsActivity.this).get(i)).getRouteId().equals(((AffectedRoute) getSearchResults(MapsActivity.this).get(i - 1)).getRouteId())) {
                                                            value.add((AffectedRoute) getSearchResults(MapsActivity.this).get(i));
                                                        }
                                                    } else {
                                                        value.add((AffectedRoute) getSearchResults(MapsActivity.this).get(i));
                                                    }
                                                }
                                                // The deduplicated copy replaces the list before the
                                                // adapter is built, so the adapter only ever sees
                                                // the reduced list.
                                                getSearchResults(MapsActivity.this).clear();
                                                setSearchResults(MapsActivity.this, value);

                                                com.microsoft.clarity.N4.g affectedRoutesAdapter = new com.microsoft.clarity.N4.g(getSearchResults(MapsActivity.this), true);
                                                getCityRecycler(MapsActivity.this).setAdapter(affectedRoutesAdapter);
                                            } else {
                                                getStatusView(MapsActivity.this).animate().setDuration(200).alpha(1).withStartAction(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        getStatusView(MapsActivity.this).setVisibility(View.VISIBLE);
                                                    }
                                                }).start();
                                            }

                                            getListLayout(MapsActivity.this).animate().setDuration(200).alpha(0).start();

                                        });
                                    }
                                }
                            });
                        }
                    }
                }
                if (!G.Companion.r()) {
                    showPendingAlert();

                    for (Marker marker : (ArrayList<Marker>) getStopList(MapsActivity.this)) {
                        updateUserReportMarker((UserReport) marker.getTag(), marker);
                    }

                    if (getCameraCenter(MapsActivity.this) == null || l0.Q(getCameraCenter(MapsActivity.this), getGoogleMap(MapsActivity.this).getCameraPosition().target) >= 40) {
                        setCameraCenter(MapsActivity.this, getGoogleMap(MapsActivity.this).getCameraPosition().target);
                        applyZoom(MapsActivity.this, getGoogleMap(MapsActivity.this).getCameraPosition().zoom);
                    }
                }

                    if (getSelectedRoutes(MapsActivity.this) != null && !getSelectedRoutes(MapsActivity.this).isEmpty()){
                        for (Ad ad : (ArrayList<Ad>) getSelectedRoutes(MapsActivity.this)) {
                            for(AdMarker adMarker : ad.getMarkers()){
                                if(adMarker.getMarker().isVisible() && !adMarker.isHidden()) {
                                    // getMarkers works as the set of ad marker ids already logged.
                                    // An impression is sent once per id, and only while the marker
                                    // is visible, not hidden and inside the current visible
                                    // region.
                                    if (!getMarkers(MapsActivity.this).contains(adMarker.getId()) && getGoogleMap(MapsActivity.this).getProjection().getVisibleRegion().latLngBounds.contains(adMarker.getPosition())) {
                                        getMarkers(MapsActivity.this).add(adMarker.getId());
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("ad_id", ad.getAd_id());
                                        bundle.putInt("marker_id", adMarker.getId());
                                        bundle.putDouble("marker_lat", adMarker.getMarker().getPosition().latitude);
                                        bundle.putDouble("marker_lng", adMarker.getMarker().getPosition().longitude);
                                        bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
                                        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                                        bundle.putString("os", "android");
                                        if (UalabeeUser.getInstance().getLocation() != null) {
                                            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                        }
                                        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                                        bundle.putString("from", getClass().getName());
                                        l0.O0(MapsActivity.this, "ad_marker_impression", bundle);
                                    }
                                }
                            }
                        }
                    }
            }

            private void onUserReportsLoaded(Task task) {
                // The in-flight flag is cleared before success is checked, so a failed request can
                // be retried on the next idle. The last-loaded point only moves on success, so
                // after a failure the 40 threshold is still measured from the previous good load.
                setReportOpen(MapsActivity.this, false);
                if (task.isSuccessful()) {
                    setReportLatLng(MapsActivity.this, getGoogleMap(MapsActivity.this).getCameraPosition().target);
                    JSONArray values = (JSONArray) task.getResult();
                    if (values != null) {

                        try {

                            for (int i = 0; i < values.length(); i++) {

// Usar el método de Gson para deserializar el JSON a un objeto
                                UserReport userReport = (UserReport) new Gson().fromJson(values.getJSONObject(i).toString(), getUserReportType(MapsActivity.this));

                                boolean repeated = false;
                                for (Object existing : getNearbyStops(MapsActivity.this)) {
                                    UserReport existingReport = (UserReport) existing;
                                    // Reports are matched by id against those already held, so a
                                    // report that comes back on a later load is neither added nor
                                    // drawn twice. The catch sits outside the loop, so one entry
                                    // that fails to parse stops the rest of the batch.
                                    if (existingReport.getId().equals(userReport.getId())) {
                                        repeated = true;
                                        break;
                                    }
                                }
                                if(!repeated) {
                                    getNearbyStops(MapsActivity.this).add(userReport);
                                    runOnUiThread(() -> {
                                        updateUserReportMarker(userReport, null);
                                        applyRouteLists(MapsActivity.this, getPendingData(MapsActivity.this), getNearbyStops(MapsActivity.this));
                                    });
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            private void onHeartbeatsLoaded(final float zoom, Task task) {
                // Same rule as for reports: the flag is always cleared, while the reference point
                // is only updated on success.
                setFavoriteOpen(MapsActivity.this, false);
                if (task.isSuccessful()) {
                    setCityCenter(MapsActivity.this, getGoogleMap(MapsActivity.this).getCameraPosition().target);
                    Object[] data = (Object[]) task.getResult();

                    runOnUiThread(() -> {
                        try {
                            // A null slot means the server returned no data for that layer, and
                            // every marker of that layer is removed from the map.
                            if (data[0] != null) {
                                updateRoutes(MapsActivity.this, (ArrayList) data[0], zoom);
                            } else {
                                // Itera sobre la lista usando un Iterator
                                for (Iterator iterator = getStops(MapsActivity.this).iterator(); iterator.hasNext(); ) {
                                    Marker marker = (Marker) iterator.next();
                                    marker.remove();  // Elimina el marcador
                                    iterator.remove();  // Elimina el marcador de la lista
                                }
                            }

                            if (data[1] != null) {
                                // The new array is compared with the stored one through
                                // toString(), so an identical payload causes no redraw. Any change
                                // in order or formatting counts as new data.
                                if (getAffectedRoutesJson(MapsActivity.this) == null || !getAffectedRoutesJson(MapsActivity.this).toString().equals(((JSONArray) data[1]).toString())) {
                                    setAffectedRoutesJson(MapsActivity.this, (JSONArray) data[1]);
                                    applyRouteDistances(MapsActivity.this, (JSONArray) data[1], zoom);
                                }
                            } else {
                                // Itera sobre la lista usando un Iterator
                                for (Iterator iterator = getFavPlaces(MapsActivity.this).iterator(); iterator.hasNext(); ) {
                                    Marker marker = (Marker) iterator.next();
                                    marker.remove();  // Elimina el marcador
                                    iterator.remove();  // Elimina el marcador de la lista
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        });

        googleMap.setOnCameraChangeListener((value) -> {
            onCameraMoved(value);
        });
        googleMap.setOnCameraMoveStartedListener((i -> pulseMarker(i)));
        googleMap.setOnMapClickListener((ll) -> showOriginOrDestinationDialog(ll));
        googleMap.setOnMapLongClickListener((ll) -> showOriginOrDestinationDialog(ll));
        googleMap.setInfoWindowAdapter(new com.microsoft.clarity.N4.J1(this));

        // Permissions are requested only when neither fine nor coarse location is granted. Results
        // come back under request code 10.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request both, plus ACTIVITY_RECOGNITION and background location on API 29 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                        10);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        10);
            }
        }

        G.Companion.o(googleMap, this);

        googleMap.setBuildingsEnabled(true);
        googleMap.setIndoorEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setTiltGesturesEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);

        // The built-in button is off; updateMyLocationButton supplies the control instead.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // The location permission check runs here only when this is not a first launch and
        // unlock_all_cities is true.
        if (!getIntent().getBooleanExtra("first-launch", false) && getResources().getBoolean(R.bool.unlock_all_cities)) {
            checkLocationPermission();
        }
        showPendingAlert();
    }
}
