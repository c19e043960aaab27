package com.fenrevo.fenrevo.activities;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.fenrevo.fenrevo.receivers.AlarmManagerBroadcastReceiver;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.c5.z;
import com.microsoft.clarity.d5.G;
import com.microsoft.clarity.d5.l0;
import java.util.ArrayList;
import pe.treep.app.R;

/**
 * Map screen: implements OnMapReadyCallback; most lifecycle work pairs onResume setup with onPause
 * teardown.
 */
public class MapsActivity extends b implements
        OnMapReadyCallback {

    private static final String TAG = "MapsActivity";

    private static final double DEFAULT_RANGE_METERS = 1000;

    private static final String PREF_KEY_FIRST_LAUNCH = "pref-key-first-launch";
    private static final String PREF_DATA_COLLECTION_ALERT_SAVED = "data_collection_alert_saved";

    private static final String PREF_WAS_SURVEY_COMPLETE = "was-transport-type-survey-completed";
    private static final String PREF_TIME_SURVEY_LAUNCHED = "transport-type-survey-timestamp";
    private static final String LOCATION_PERM_GRANTED_VALUE_TRUE = "true";
    private static final String LOCATION_PERM_GRANTED_VALUE_FALSE = "false";


    public GoogleMap googleMap;
    public final ConnectivityReceiver connectivityReceiver2 = new ConnectivityReceiver();
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();
    public boolean hasPermission;
    public final ArrayList<FavPlace> favPlaces = new ArrayList<>();
    public g0 busStopAdapter;
    public RelativeLayout headerLayout;
    /**
     * Static, so it is shared by every instance; it keeps countDownTimer from being started twice.
     * onPause clears it and onResume sets it.
     */
    public static boolean cityTimerActive;
    public LinearLayoutCompat activeUsersBanner;

    public View rootView;
    public View overlayView2;
    public View overlayView;
    public TextView titleText;
    public TextView addressText;
    public ImageView iconView2;
    public ImageView profileRedDot;
    public NestedScrollView scrollView;
    public LinearLayout bottomSheetLayout;
    public ExtendedFloatingActionButton fabRoute;
    public CountDownTimer countDownTimer;
    public int iconBWidth;
    public FrameLayout contentFrame;

    public AppUpdateManager appUpdateManager;
    public z0 placesAdapter;
    public final ArrayList<Marker> routeMarkers = new ArrayList<>();
    public BottomSheetBehavior bottomSheetBehavior2;
    public AlertDialog alertDialog2;
    public Route route;
    public Dialog loadingDialog2;
    public Dialog busyDialog;
    public BroadcastReceiver connectivityReceiver;
    public BroadcastReceiver locationChangeReceiver;
    public ArrayList<Route> affectedRoutes = new ArrayList<>();
    public SharedPreferences prefs;
    public SharedPreferences preferences;
    public ArrayList<UserReport> userReports = new ArrayList<>();
    public BadgeDrawable chatBadge;
    public ConfigCiudad cityConfig;
    public final ArrayList<Marker> pendingMarkers = new ArrayList<>();

    public long lastUpdateTime = 0L;
    public boolean cityChanged = false;

    public boolean isReportMode = false;


    public boolean isNavigating;
    public String selectedReportId;
    public String selectedRouteId = "-1";
    public SimpleDraweeView profileImage;
    public ArrayList<FavPlace> favPlaceList = new ArrayList<>();

    public boolean cameraPaddingSet = false;
    public boolean isKeyboardVisible2;

    public enum MapAction {
        SHOWCASE_STOP,
        ALERT,
        OTHER,
        SEND_USER_REPORT,
        RETURN_USER_TO_DEFAULT_MAP_CENTER,
        STATELESS,
        CENTER_ON_ADDRESS,
        SHOW_USER_REPORT,
        REFILL_SPOTS,
        CENTER_IN_MY_LOCATION,
        SHOW_USER_REPORT_AFTER_OF_SAVE

    }

    /**
     * setIntent makes later getIntent() calls, in handleIntent and onResume's extra checks, read
     * the new intent. A null intent leaves the previous one in place.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            setIntent(intent);

        }
        handleIntent();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Verificar si el contador está activo y detenerlo
        if (countDownTimer != null) {
            countDownTimer.cancel();
            cityTimerActive = false;
        }


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        // The preference key for the review time comes from remote config, so changing that value
        // changes which stored timestamp is read. A missing key reads as -1, which counts as not
        // shown.
        boolean reviewNotificationShown = sharedPref.getLong(rc.getString("pref_name_review_time"), -1) > 0;
        boolean reviewNotificationPending = sharedPref.getBoolean("app_review_notification_alarm_set", false);
        boolean welcomeShown = sharedPref.getLong("welcome_notification_shown_at", -1) > 0;

        // The review alarm is set only while navigating, only once the welcome notification time
        // is stored, and only if no review time or pending review alarm is recorded.
        if (isNavigating && !reviewNotificationShown && !reviewNotificationPending && welcomeShown) {
            AlarmManagerBroadcastReceiver alarmRev = new AlarmManagerBroadcastReceiver();
            alarmRev.b(this, 0);
        }

        // Only the key's presence is tested, not its value. The alarm is set once, and the stored
        // false only marks that it happened.
        if (!preferences.contains(PREF_KEY_FIRST_LAUNCH)) {
            AlarmManagerBroadcastReceiver alarmRev = new AlarmManagerBroadcastReceiver();

            alarmRev.b(this, 1);
            preferences.edit().putBoolean(PREF_KEY_FIRST_LAUNCH, false).apply();
        }

        boolean dataCollectionFeatureEnabled = rc.getBoolean("goascendal_enabled") && getResources().getBoolean(R.bool.data_collection_enabled);
        boolean dataCollectionAlertSaved = preferences.getBoolean(PREF_DATA_COLLECTION_ALERT_SAVED, false);
        // The flag is saved before the alarm is set, so this runs at most once even if scheduling
        // fails.
        if (dataCollectionFeatureEnabled && !dataCollectionAlertSaved) {
            preferences.edit().putBoolean(PREF_DATA_COLLECTION_ALERT_SAVED, true).apply();
            AlarmManagerBroadcastReceiver alarmRev = new AlarmManagerBroadcastReceiver();
            alarmRev.b(this, 3);
        }

        if (getIntent() != null) {
            // Dropping the data means the same intent data is not processed again when the
            // activity resumes.
            getIntent().setData(null);
        }

        // These receivers are registered in onResume and must be unregistered through the same
        // manager they were registered with.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver2);
        unregisterReceiver(connectivityReceiver);
        G.Companion.D(TAG);
        G.Companion.B(this);
        if (hasPermission) {
            pauseLocationUpdates();
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The error is only logged so the rest of onPause has already run.
            unregisterReceiver(locationChangeReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 10 is sent by checkLocationPermissionAndGps. The result is judged from the
            // current permission state rather than grantResults, and either fine or coarse counts
            // as granted.
            case 10:
                loadAds();
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "location_perm_granted", LOCATION_PERM_GRANTED_VALUE_FALSE);
                    // Without permission, report mode falls back to stops within
                    // DEFAULT_RANGE_METERS (1000 m) of the city's configured map center.
                    if (isReportMode) {
                        LatLng rosario = new LatLng(cityConfig.getMapConf().getMapCenterLat(), cityConfig.getMapConf().getMapCenterLng());
                        loadNearbyStops(DEFAULT_RANGE_METERS, rosario);
                        isReportMode = false;
                    }
                    return;
                }
                UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "location_perm_granted", LOCATION_PERM_GRANTED_VALUE_TRUE);
                // Returning here skips the report-mode handling, heartbeat and button update while
                // the map is not ready.
                if (googleMap == null)
                    return;
                if (isReportMode) {
                    requestLastLocation();
                    isReportMode = false;
                }
                cityChanged = true;
                sendHeartbeat();
                updateMyLocationButton();
                break;
            // Codes 6 and 7 are passed into centerOnLastLocation so its retry action repeats the
            // same request.
            case 6:
                loadAds();
                centerOnLastLocation(6, rootView);
                cityChanged = true;
                sendHeartbeat();
                break;
            case 7:
                loadAds();
                centerOnLastLocation(7, rootView);
                cityChanged = true;
                sendHeartbeat();
                break;
            case 11:
                loadAds();
                requestLocationAndCenter();
                break;
            default:
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }



    @Override
    public void onResume() {
        super.onResume();

        FirebaseInAppMessaging.getInstance().addClickListener(new FirebaseInAppMessagingClickListener() {
            @Override
            public void messageClicked(InAppMessage inAppMessage, Action action) {
                l0.O0(MapsActivity.this, "in_app_message_clicked", null);
            }
        });
        // The welcome-click event is logged only when the "type" extra matches exactly. A missing
        // extra is skipped.
        if (getIntent().getStringExtra("type") != null && getIntent().getStringExtra("type").equals("welcome_notif_click")) {
            l0.O0(MapsActivity.this, "welcome_notif_click", getIntent().getExtras());
        }

        l0.Q0(MapsActivity.this, getIntent());

        // Shows the profile red dot and hides contentFrame only when the flag is stored and true.
        if (preferences.contains("show-routines-on-profile") && preferences.getBoolean("show-routines-on-profile",false)) {

            profileRedDot.setVisibility(View.VISIBLE);
            contentFrame.setVisibility(View.GONE);
        }

        generateUserUuid();
        if (googleMap != null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            googleMap.setTrafficEnabled(defaultSharedPreferences.getBoolean(getString(R.string.pref_key_traffic), false));
        }




        activeUsersBanner.setVisibility(View.GONE);
        TransportType transportType= new TransportType(5, "", "",  "", "", false,null,"");

        // contains relies on TransportType.equals against this probe. The timer starts only when
        // the probe matches, camera padding is not set yet, and the shared flag shows no running
        // timer.
        if (cityConfig != null && cityConfig.getTransportTypes().contains(transportType) && !cameraPaddingSet) {

            if (countDownTimer != null && !cityTimerActive) {
                countDownTimer.start();
                cityTimerActive = true;
            }
        }

        if (getIntent().getBooleanExtra("feedback", false)) {
            // The extra is reset in the intent so a later resume with the same intent does not
            // show the dialog again. The same applies to nps_request below.
            getIntent().putExtra("feedback", false);
            showRatingDialog();
        }

        if (getIntent().getBooleanExtra("nps_request", false)) {
            getIntent().putExtra("nps_request", false);
            showNpsSurvey();
        }

        if (l0.B1(MapsActivity.this)) {
            initUser();
            overlayView2.setVisibility(View.GONE);
            overlayView.setVisibility(View.VISIBLE);
        } else {


            profileImage.setActualImageResource(R.drawable.user_profile);
            overlayView2.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.GONE);
        }

        requestLocationAndActivity(MapsActivity.this);

        Log.i(TAG, "Setting screen name: MapsActivity");
        if (cityConfig == null) {
            // A dialog left open from an earlier city state is dismissed before restoreCity runs.
            if (alertDialog2 != null && alertDialog2.isShowing()) {
                alertDialog2.dismiss();
                alertDialog2 = null;
            }
            restoreCity();

        }
        sendHeartbeat();
        LocalBroadcastManager.getInstance(this).registerReceiver(connectivityReceiver2, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(locationChangeReceiver, new IntentFilter(
                LocationManager.PROVIDERS_CHANGED_ACTION));
        l0.D(MapsActivity.this);

        if (cityConfig != null) {


            long lastMessageCount = prefs.getLong("message_count_city_" + cityConfig.getCityId(), -1);

            // A stored count below 1, including the missing-key default of -1, is replaced by
            // lastUpdateTime as the baseline and no badge is shown. Otherwise the badge shows the
            // difference: stored 40 and lastUpdateTime 43 give 3.
            if (lastMessageCount < 1) {
                prefs.edit().putLong("message_count_city_" + cityConfig.getCityId(), lastUpdateTime).apply();
            } else {
                if (lastUpdateTime - lastMessageCount > 0) {
                    chatBadge.setBackgroundColor(getResources().getColor(R.color.alert_holo_orange_light));
                    chatBadge.setNumber((int) (lastUpdateTime - lastMessageCount));
                    chatBadge.setVisible(true);
                } else {
                    chatBadge.clearNumber();
                    // Since getBoolean defaults to true, the red dot shows exactly while
                    // "first-time-show-chat" has never been stored.
                    if (!preferences.contains("first-time-show-chat") && preferences.getBoolean("first-time-show-chat", true)) {
                        chatBadge.setBackgroundColor(getResources().getColor(R.color.slide_red));
                        chatBadge.setVisible(true);
                    } else {
                        chatBadge.setVisible(false);
                    }
                }

            }
            if (FirebaseRemoteConfig.getInstance().getBoolean("show_fav_routes_on_home")) {
                loadFavoriteRoutes();
            }
        }


        applyMapStyle(googleMap, this);
        loadVisitCounts();


        FavPlace home = findFavPlaceByType("home", favPlaceList);
        FavPlace work = findFavPlaceByType("work", favPlaceList);


        // && binds tighter than ||. Either home or work is enough, provided it exists and its
        // location is not GeoPoint(0, 0).
        if (home != null && !home.getLocation().equals(new GeoPoint(0, 0)) || work != null && !work.getLocation().equals(new GeoPoint(0, 0))) {
            busStopAdapter.l();
        }



            // With the sheet collapsed and not on first launch, the FAB shows extended and shrinks
            // 16000 ms (16 s) later. Otherwise it shows shrunk unless the
            // "show_onboarding_showcase" value is "A".
            if (bottomSheetBehavior2.getState() == BottomSheetBehavior.STATE_COLLAPSED && !getIntent().getBooleanExtra("first-launch", false)) {
                fabRoute.extend();
                fabRoute.show();
                // Handler() with no arguments binds to the calling thread's looper, here the main
                // thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MapsActivity.getFabRoute(MapsActivity.this).shrink();
                    }
                }, 16000);
            } else if (!FirebaseRemoteConfig.getInstance().getString("show_onboarding_showcase").equals("A")) {
                fabRoute.shrink();
                fabRoute.show();
            }

        G.Companion.y(this,googleMap,TAG);
       // focusUserReport sets isKeyboardVisible2, so the next resume skips centering on the user's
       // location once and then clears the flag.
       if(!G.Companion.t() && !isKeyboardVisible2){
           moveCameraTo(MapAction.CENTER_IN_MY_LOCATION,null,0,null);
       }else {
           G.Companion.F(true);
           isKeyboardVisible2 = false;
       }



        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction("android.intent.action.PROVIDER_CHANGED");
        // The flags overload of registerReceiver exists from API 33. Older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {

            registerReceiver(locationChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(locationChangeReceiver, filter);
        }


        long timeSurveyLaunched = preferences.getLong(PREF_TIME_SURVEY_LAUNCHED, -1);
        long surveyDelay = FirebaseRemoteConfig.getInstance().getLong("survey_transport_type_delay_ms");
        boolean showSurvey = FirebaseRemoteConfig.getInstance().getBoolean("show_transport_type_survey");
        boolean isSurveyCompleted = preferences.getBoolean(PREF_WAS_SURVEY_COMPLETE, false);
        // -1 means the survey was never launched. Otherwise it waits the remote delay: launched at
        // t with a delay of 86400000 ms, it is eligible again at t plus one day.
        if (showSurvey && !isSurveyCompleted && (timeSurveyLaunched == -1 || (System.currentTimeMillis() - timeSurveyLaunched) >= surveyDelay)) {
            if (cityConfig != null) {
                z.b(cityConfig.getCityId()).addOnCompleteListener(task -> {
                    openSurvey(task);
                });
            }
        }




        boolean showIncentiveNotification = FirebaseRemoteConfig.getInstance().getBoolean("show_incentive_notification");
        boolean isIncentiveEnabled = FirebaseRemoteConfig.getInstance().getBoolean("enable_incentive_notification");
        boolean wereAlarmsScheduled = preferences.getBoolean("incentive_notification_alarm_set", false);
        // The incentive alarms are set only when both remote flags are on and the stored flag
        // shows they were not set before.
        if (showIncentiveNotification && isIncentiveEnabled && !wereAlarmsScheduled) {
            AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
            alarm.b(this, 5);
        }
    }

    @Override
    public void onStop() {
        // Pending tasks are cancelled before super.onStop().
        cancelPendingTasks();
        super.onStop();
    }

    /**
     * Returns the first place whose type matches ignoring case. Places with a null type are
     * skipped, and the result is null when nothing matches.
     */
    public FavPlace getFavPlaceByType(String type) {
        for (FavPlace favPlace : favPlaces) {
            if (favPlace.getType() != null && favPlace.getType().equalsIgnoreCase(type)) {
                return favPlace;
            }
        }
        return null;
    }


    public final void showReportDurationDialog(View v) {

        // updateRecentList is attached as the dialog's callback after show().
        com.microsoft.clarity.U4.b reportDurationDialog = com.microsoft.clarity.U4.b.e(affectedRoutes);
        reportDurationDialog.show(getSupportFragmentManager(), "report_set_duration");
        reportDurationDialog.f(this::updateRecentList);
    }



    public final void checkLocationPermissionAndGps(View view) {
        String permissionFine = Manifest.permission.ACCESS_FINE_LOCATION;
        String permissionCoarse = Manifest.permission.ACCESS_COARSE_LOCATION;

        // Neither fine nor coarse granted: permissions are requested with code 10 only when no
        // rationale is due. When a rationale is due, nothing is requested. Either way it returns
        // before the GPS check.
        if (ContextCompat.checkSelfPermission(MapsActivity.this, permissionFine) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(MapsActivity.this, permissionCoarse) != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(permissionFine) &&
                    !shouldShowRequestPermissionRationale(permissionCoarse)) {
                // Solicitar ambos permisos por si se permiten ambos opcionales
                ActivityCompat.requestPermissions(this, new String[]{permissionCoarse, permissionFine}, 10);
            } else {
                System.out.println();
            }
            return;
        }

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; a disabled GPS goes to l0.c0, and its failure is
        // passed to resolveLocationError.
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gpsEnabled) {
            l0.c0(this).addOnFailureListener(this, e -> {
                resolveLocationError(e);

            });
        }

    }

    public final void centerOnLastLocation(int requestCode, View view) {
        // Returns silently when there is no city config, location is off, or neither location
        // permission is granted.
        if (cityConfig == null) return;
        if (!isLocationEnabled()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        Task<Location> task = mFusedLocationProviderClient.getLastLocation();
        task.addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(Task<Location> task) {
                if (task.isSuccessful()) {
                    // getLastLocation can succeed with a null result when no fix is cached. That
                    // case offers a retry that passes along the same requestCode.
                    if (task.getResult() != null) {

                        LatLng userLoc = new LatLng(task.getResult().getLatitude(), task.getResult().getLongitude());
                        moveCamera(MapsActivity.this, userLoc);
                        Bundle extras = new Bundle();
                        extras.putString("user_id", UalabeeUser.getInstance().getUserId());
                        extras.putString("os", "android");
                        extras.putString("set_location_to", "user_report_search_bar");
                        // The event's lat/lng come from the user's stored location, not from the
                        // fix just obtained, and are omitted when it is null.
                        if (UalabeeUser.getInstance().getLocation() != null) {
                            extras.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                            extras.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }
                        extras.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                        extras.putString("user_gender", UalabeeUser.getInstance().getGender());
                        extras.putString("city_id", String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId()));
                        l0.O0(MapsActivity.this, "use_my_location", extras);

                    } else {


                         l0.U0(MapsActivity.getContentView(MapsActivity.this), R.string.no_location_available_retry, 0).setAction(R.string.retry, view1 -> retryWithLocation(requestCode, view1));

                    }
                } else {
                    Log.e(TAG, task.getException().toString(), task.getException());
                    FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + TAG + ".onComplete:Route: " + l0.k0());
                    FirebaseCrashlytics.getInstance().recordException(task.getException());

                    l0.V0(MapsActivity.getContentView(MapsActivity.this), "No hay ubicaci\u00f3n disponible. Reintente nuevamente...", 0).setAction(R.string.retry_again, view1 -> retryWithLocationAgain(requestCode, view1));
                }
            }

            public final void retryWithLocation(int requestCode, View view) {
                MapsActivity.applyStopView(MapsActivity.this, requestCode, MapsActivity.getContentView(MapsActivity.this));
            }

            public final void retryWithLocationAgain(int requestCode, View view) {
                MapsActivity.applyStopView(MapsActivity.this, requestCode, MapsActivity.getContentView(MapsActivity.this));
            }
        });
    }

    public final void showSendingReportDialog(View view) {

        loadingDialog2 = new Dialog(this);
        // Not cancelable, so the user cannot dismiss it while the report is sending.
        loadingDialog2.setCancelable(false);
        loadingDialog2.setContentView(R.layout.dialog_sending_report);

        loadingDialog2.getWindow().setBackgroundDrawableResource(R.color.transparent);
        loadingDialog2.show();

        new Handler().post(new Runnable() {
            @Override
            public void run() {


            }
        });
    }

    public final void onAdMarkerButtonClicked(AdMarker adMarker, Ad ad, Dialog bottomSheetDialog, View view) {

        // The event is logged before the ad action runs and the sheet is dismissed. lat/lng are
        // added only when a user location is known, and cityConfig must be set.
        Bundle extras = new Bundle();
        extras.putInt("ad_marker_id", adMarker.getId());
        extras.putInt("ad_id", adMarker.getAd_id());
        extras.putString("ad_category", ad.getCategories_key());
        extras.putString("ad_subcategory", ad.getSubcategories_key());
        if (UalabeeUser.getInstance().getLocation() != null) {

            extras.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            extras.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        extras.putDouble("marker_lat", adMarker.getPosition().latitude);
        extras.putDouble("marker_lng", adMarker.getPosition().longitude);
        extras.putString("city_id", String.valueOf(cityConfig.getCityId()));
        extras.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        extras.putString("user_gender", UalabeeUser.getInstance().getGender());
        extras.putString("user_id", UalabeeUser.getInstance().getUserId());
        l0.O0(this, "ad_marker_button_clicked", extras);
        handleAdAction(ad, "map");
        bottomSheetDialog.dismiss();
    }

    public void focusUserReport(String reportId) {
        // Sets the flag that makes the next onResume skip re-centering the camera.
        isKeyboardVisible2 = true;

        // The size test is on userReports, but the scan is over pendingMarkers. Every marker there
        // must carry a UserReport tag with a non-null id.
        if (userReports.size() > 0) {
            for (Marker marker : pendingMarkers) {
                UserReport userReport = (UserReport) marker.getTag();
                if (userReport.getId().equals(reportId)) {
                    scrollView.scrollTo(0, 0);
                    bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    selectedReportId = null;
                    // No break follows, so every marker whose report id matches is shown in turn.
                    showUserReport(userReport, marker);
                }

            }
        }
    }
}
