package com.fenrevo.fenrevo.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.microsoft.clarity.D0.P;
import com.microsoft.clarity.N4.N0;
import com.microsoft.clarity.N4.i0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.c5.p0;
import com.microsoft.clarity.c5.t;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.G;
import com.microsoft.clarity.d5.l0;
import com.microsoft.clarity.f1.f;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import pe.treep.app.R;

/**
 * The map screen. It gets its GoogleMap through OnMapReadyCallback, and code that needs the map
 * checks googleMap for null first.
 */
public class MapsActivity extends b implements OnMapReadyCallback {
    /**
     * Same action as onReloadButtonClick.
     */
    public final void onReloadClick(View v) {
        refreshMap();
    }

    public final void onReloadButtonClick(View v) {
        refreshMap();
    }

    public final void startShowcase() {
        l0.i1(this, fabRoute);
        // Tint the swipe-up gesture animation with the remotely configured color
        String gesturesColor = FirebaseRemoteConfig.getInstance().getString("swipe_up_gesture_color");
        // The remote value must be a color string that Color.parseColor accepts, such as
        // "#RRGGBB". Anything else makes parseColor throw and ends the showcase here.
        P color1 = new P(Color.parseColor(gesturesColor));
        com.microsoft.clarity.I0.e keyPath = new com.microsoft.clarity.I0.e("**");
        com.microsoft.clarity.Q0.c colorCallback = new com.microsoft.clarity.Q0.c(color1);
        loadingAnimation.g(keyPath, com.microsoft.clarity.D0.H.K, colorCallback);
        // A first launch shows only the shrunk route button. Later launches show the AI assistant
        // hint and the report tooltip.
        final boolean isFirstLaunch = getIntent().getBooleanExtra("first-launch", false);
        if(isFirstLaunch){
            fabRoute.shrink();
            fabRoute.show();
            loadingAnimation.setVisibility(View.GONE);
        }else{
            showAiAssistantHint();
            showReportTooltip();
        }
    }

    public final SpannableString getShowcaseText(int showcaseId){
        String firstLine, firstLineFullDescription, secondLine;
        switch(showcaseId){
            case 0:
                firstLine = getString(R.string.showcase_maps_routes_button_title);
                firstLineFullDescription = getString(R.string.showcase_maps_routes_button_description);
                secondLine = getString(R.string.showcase_maps_routes_button_description_bold_text);
                break;
            case 1:
                firstLine = getString(R.string.showcase_maps_search_preview_button_title);
                firstLineFullDescription = getString(R.string.showcase_maps_search_preview_button_description);
                secondLine = getString(R.string.showcase_maps_search_preview_button_description_bold_text);
                break;
            case 2:
                firstLine = getString(R.string.showcase_maps_stop_title);
                firstLineFullDescription = getString(R.string.showcase_maps_stop_description, getString(R.string.stop));
                secondLine = getString(R.string.showcase_maps_stop_description_bold_text, getString(R.string.stop));
                break;
            default:
                firstLine = "";
                firstLineFullDescription = "";
                secondLine = "";
        }

        String fullText = firstLine + "\n\n" + firstLineFullDescription;
        SpannableString spannableString = new SpannableString(fullText);
        // fullText begins with firstLine, so for any non-empty title this is 0.
        int firstLineStart = fullText.indexOf(firstLine);
        int firstLineEnd = firstLineStart + firstLine.length();
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), firstLineStart, firstLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(20, true), firstLineStart, firstLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Encontrar el inicio y el final del texto en negrita
        int secondLineStart = fullText.indexOf(secondLine);
        // secondLine must occur in fullText: if it is missing, secondLineStart is -1 and setSpan
        // throws. The first match wins, so a bold text that also appears in the title gets bolded
        // there.
        int secondLineEnd = secondLineStart + secondLine.length();
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), secondLineStart, secondLineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The 14sp span starts one character after the title, at the second newline, and runs to
        // the end. With the title "Routes": title spans 0..6, and the small text covers
        // 7..fullText.length(). The first newline keeps no size span.
        spannableString.setSpan(new AbsoluteSizeSpan(14, true), firstLineEnd+1, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Alineamos al centro el texto
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static String LAST_DESTINATION_PREF_KEY = "pref-last-used-destination";
    /**
     * This is static, so it is shared by every instance of this activity.
     */
    public static boolean fullScreenMode;
    /**
     * This is 8000 ms, that is 8 s.
     */
    public static long adRotationMillis = 8000L;
    public TextView levelText;
    public LottieAnimationView loadingAnimation;
    public boolean hasPermission;
    public Dialog dialog;
    public boolean cameraFollowsUser = true;
    public Location lastLocation = null;
    public boolean firstLoad = true;
    public boolean firstCameraMove = true;
    public GoogleMap googleMap;
    public SharedPreferences preferences;
    public SharedPreferences sessionPrefs;
    public N0 searchAdapter;
    public f bottomSheetBehavior;
    public String contentDescription;
    public LatLng mapCenter;
    public TextView distanceView;
    public AlertDialog alertDialog2;
    public LinearLayout favoritesContainer;
    public z0 placesAdapter;
    public ToolTipRelativeLayout reportFabTooltip;
    public Route route;
    public String lastBlockedRouteId;
    public CountDownTimer countDownTimer;
    public BroadcastReceiver connectivityReceiver;
    public Task pendingTask;
    public ExtendedFloatingActionButton myLocationFab;
    public ExtendedFloatingActionButton fabRoute;
    public ExtendedFloatingActionButton addReportFab;
    public BottomNavigationView bottomNav;
    public AutoCompleteTextView searchInput;
    public String destinationName;
    public AppUpdateManager appUpdateManager;
    public ImageView iconView2;
    public int iconAHeight;
    public final ArrayList routeMarkers = new ArrayList<>();
    public final ArrayList pendingMarkers = new ArrayList<>();
    public final ArrayList nearbyStops = new ArrayList<>();
    public final ArrayList reportMarkers = new ArrayList<>();
    public ConfigCiudad cityConfig;
    public ConfigCiudad selectedCity = null;
    public boolean isAnimating = false;
    public boolean isBusy2 = false;
    public long lastUpdateTime = 0L;
    public boolean isDialogShown = false;
    public boolean mapReady = false;
    public ArrayList cachedResults = null;
    public boolean isRouteLocked = false;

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

    public final void updateMyLocationButton() {
        // The map is null until onMapReady delivers it, and calling this earlier does nothing.
        if (googleMap == null) {
            return;
        }
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Both the GPS and network providers must be on, and at least one of fine or coarse
        // permission must be granted. Otherwise the button switches to the red "question" state,
        // which routes clicks to the permission and GPS check.
        if(gps_enabled && network_enabled && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            hasPermission = true;
            myLocationFab.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_round_my_location_24px));
            myLocationFab.setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.ualabee_main_color)));
            myLocationFab.setOnClickListener(new View.OnClickListener() {
                public final void resolveLocationException(Exception exception) {
                    if (exception instanceof ResolvableApiException) {
                        try {
                            ((ResolvableApiException) exception).startResolutionForResult(MapsActivity.this, 27);
                        } catch (IntentSender.SendIntentException e2) {
                            // Ignore the error.
                        }
                    }
                }

                @Override
                public void onClick(View v) {
                    G.a companion = G.Companion;
                    if (companion.r()) {
                        startLocationTracking(MapsActivity.this);
                        requestCamera(MapsActivity.this, MapAction.CENTER_IN_MY_LOCATION, null, 0.0f, null);
                        return;
                    }
                    // Already centered close to the user: switch to the compass mode
                    if(UalabeeUser.getInstance().getLocation() != null &&
                            l0.Q(getGoogleMap(MapsActivity.this).getCameraPosition().target, new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude())) <= 5){
                        getMyLocationFab(MapsActivity.this).setIcon(ContextCompat.getDrawable(MapsActivity.this, R.drawable.ic_compass_24px));
                        companion.k();
                        return;
                    }
                    Task<LocationSettingsResponse> result = l0.c0(MapsActivity.this);
                    result.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            // With no fix yet, a location request is made instead of moving the
                            // camera.
                            if (UalabeeUser.getInstance().getLocation() == null){
                                requestUserLocation(MapsActivity.this);
                                return;
                            }
                            // The button is hidden when the user is outside the map bounds.
                            if(!getMapBounds(MapsActivity.this).contains(new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude()))){
                                getMyLocationFab(MapsActivity.this).setVisibility(View.GONE);
                            }else{
                                getMyLocationFab(MapsActivity.this).setVisibility(View.VISIBLE);
                            }
                            getMyLocationFab(MapsActivity.this).setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.ualabee_main_color)));
                            // Settings can succeed without a location permission, so it is checked
                            // again before the camera moves.
                            if(ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            requestCamera(MapsActivity.this, MapAction.CENTER_IN_MY_LOCATION, null, 0.0f, null);
                        }
                    });

                    result.addOnFailureListener(e -> resolveLocationException(e));
                }
            });
        } else {
            hasPermission = false;
            myLocationFab.setIcon(ContextCompat.getDrawable(this, R.drawable.crosshairs_question));
            myLocationFab.setIconTint(ColorStateList.valueOf(getResources().getColor(R.color.red_accent)));
            myLocationFab.setOnClickListener(view -> checkLocationPermissionAndGps(view));
        }

    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public final void loadNearbyStops(final Double radius, final LatLng center) {
        Task result = com.microsoft.clarity.c5.v.b(this, center, cityConfig, radius);
        result.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // Only a successful task changes the UI. On failure the loading indicator and
                // reports stay as they were.
                if(task.isSuccessful()){
                    final ArrayList results = (ArrayList) task.getResult();
                    setReportMode(MapsActivity.this, false);
                    runOnUiThread(new Runnable() {
                        public final void onNearbyStopsLoaded(ArrayList arrayList) {
                            reloadData(MapsActivity.this);
                            getLoadingIndicator(MapsActivity.this).setVisibility(View.GONE);
                            if(arrayList != null){
                                showReports(MapsActivity.this, arrayList);
                            }
                        }
                        @Override
                        public void run() {
                            onNearbyStopsLoaded(results);
                        }
                    });
                }
            }

        });
    }

    public final void displayUserReport(UserReport report, Marker marker) {
        showUserReportInfo(report, marker);
    }

    public final void loadFavoriteRoutes() {
        // The route query runs on a new single-thread executor each call. The views are only
        // touched back on the UI thread.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final List routes = l0.Y(MapsActivity.this).j().d(String.valueOf(getCityConfig(MapsActivity.this).getCityId()));

                MapsActivity.this.runOnUiThread(new Runnable() {
                    public final void openFavoriteRoutes(View view) {
                        openFavoriteRoutesScreen(MapsActivity.this, "fav_routes_home");
                    }

                    @Override
                    public void run() {
                        // The panel click listener is reset on every load.
                        getBottomPanel2(MapsActivity.this).setOnClickListener(view -> openFavoriteRoutes(view));

                        // A null or empty result shows the empty panel and hides the list.
                        // Otherwise it is the reverse.
                        if (routes != null && !routes.isEmpty()) {
                            i0 adapter = new i0(routes);
                            getReportRecycler(MapsActivity.this).setAdapter(adapter);
                            getReportRecycler(MapsActivity.this).setVisibility(View.VISIBLE);
                            getBottomPanel2(MapsActivity.this).setVisibility(View.GONE);
                        }else{
                            getReportRecycler(MapsActivity.this).setVisibility(View.GONE);
                            getBottomPanel2(MapsActivity.this).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    public final void loadConfigAndReports() {
        Task result = p0.e(
                cityConfig != null ? cityConfig : C.c(this));
        // The running task is kept in pendingTask.
        pendingTask = result;
        result.addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if(task.isSuccessful()) {
                    final JSONObject jsonResponse = (JSONObject) task.getResult();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onReportsLoaded(jsonResponse);
                        }

                        private void onReportsLoaded(JSONObject jsonResponse) {
                            if (jsonResponse != null) {
                                try {
                                    JSONArray jsonReports = jsonResponse.optJSONArray("result");
                                    if (jsonReports != null) {
                                        int index = 0;
                                        while (index < jsonReports.length()) {
                                            boolean r = false;
                                            UserReport report = (UserReport) new Gson().fromJson(jsonReports.getJSONObject(index).toString(), getUserReportType(MapsActivity.this));
                                            // Only add reports that are not already known
                                            for (Object nearby : getNearbyStops(MapsActivity.this)) {
                                                if (((UserReport) nearby).getId().equals(report.getId())) {
                                                    r = true;
                                                }
                                            }
                                            if (!r){
                                                getNearbyStops(MapsActivity.this).add(report);
                                                updateUserReportMarker(report, null);
                                            }
                                            index++;
                                        }
                                        // The stop update runs only if something marked the
                                        // activity busy while reports were loading. The flag is
                                        // cleared first, so the update runs once.
                                        if(isBusy(MapsActivity.this)){
                                            setBusy2(MapsActivity.this, false);
                                            updateStops(MapsActivity.this);
                                        }
                                    }else{
                                        getProgressBar(MapsActivity.this).setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // This runs whether or not the response had a "result" array.
                                refreshMapView2(MapsActivity.this);
                            }else{
                                getProgressBar(MapsActivity.this).setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });

    }

    public final void onPlaceSelected(AdapterView adapterView, View view, int position, long id) {
        // The tapped item's details are completed before the listener handles the place.
        searchAdapter.getItem(position).completePlaceDetails(this).addOnCompleteListener(new PlaceDetailsCompleteListener(this));
    }

    public final void showUserReportDetails(UserReport report, Marker marker){
        try {
            // Tasks.await blocks the calling thread and throws IllegalStateException on the main
            // thread, so this method must run on a background thread. Any failure, including that
            // one, is logged and reported, and the report is then not shown.
            Tasks.await(loadAlertTypes());
            runOnUiThread(()-> displayUserReport(report, marker));
        }catch (Exception e) {
            Log.e("MapsActivity", e.toString(), e);
            FirebaseCrashlytics.getInstance().log("E/MapsActivity.showUserReportDetails:Line: " + l0.k0());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public final void showAiAssistantHint() {
        // The hint appears when the remote flag or the per-user force flag is on. Otherwise only
        // the report tooltip is shown.
        if(!FirebaseRemoteConfig.getInstance().getBoolean("ai_assistant_enabled") && !UalabeeUser.getInstance().isForceAiAssistantEnabled()){
            showReportTooltip();
            return;
        }

        String hintDismissedStr = "pref-key-ai-assistant-hint-dismissed";
        // The hint shows until the tooltip is tapped once. Only the tap writes this key, so the
        // hint comes back on later launches until then.
        if(!preferences.contains(hintDismissedStr)){
            if(this.loadingAnimation != null)
                this.loadingAnimation.setVisibility(View.GONE);

            // Existing tooltips are cleared first so that only this hint is attached to the
            // layout.
            if(this.reportFabTooltip != null)
                this.reportFabTooltip.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            View tooltipView = inflater.inflate(R.layout.tooltip_ai_assistant, null);

            com.microsoft.clarity.f1.e builder = new com.microsoft.clarity.f1.e()
                    .n(getResources().getColor(R.color.pink))
                    .o(tooltipView)
                    .r(20)
                    .p(1000)
                    .q(com.microsoft.clarity.f1.e.b.RIGHT)
                    .m(com.microsoft.clarity.f1.e.a.FROM_TOP);

            bottomSheetBehavior = reportFabTooltip.b(builder, bottomNav.findViewById(R.id.chat_option));
            bottomSheetBehavior.setOnToolTipViewClickedListener(new f.c() {
                @Override
                public void a(f mainToolTip) {
                    getTooltipLayout(MapsActivity.this).removeAllViews();
                    getSharedPrefs(MapsActivity.this).edit().putBoolean(hintDismissedStr, true).apply();
                    // The deep link carries the city id and the user id; getCityConfig must be
                    // non-null at tap time.
                    Intent openAiAssistant = new Intent("android.intent.action.VIEW", Uri.parse("exampleapp://chat/" + getCityConfig(MapsActivity.this).getCityId() + "/ai_bot_" + UalabeeUser.getInstance().getUserId()));
                    MapsActivity.this.startActivity(openAiAssistant);
                }
            });
            reportFabTooltip.addView(bottomSheetBehavior);
        }
        // This is set every time the assistant is enabled, even when the hint was already
        // dismissed.
        UalabeeUser.getInstance().setUserProperty(this, "ai_assistant_enabled", "true");
    }

    public final void onConfigLoaded(Task task) {
        if(task.isSuccessful() && task.getResult() != null) {
            ConfigCiudad newCityConfig = (ConfigCiudad) task.getResult();
            // A config is applied only if it is non-null and its city id is positive. The favorite
            // places load only on the first valid config, after cityConfig is set so they see it.
            if(newCityConfig != null && newCityConfig.getCityId() > 0){
                if (cityConfig == null) {
                    cityConfig = newCityConfig;
                    loadFavPlaces();
                }
                cityConfig = newCityConfig;
                applyCityConfig(newCityConfig, false);
            }

            // The lock is checked after any successful load, even one whose config was rejected.
            // It is cleared before the delayed call so that later loads do not queue it again. The
            // route details open 3 s later.
            if(isRouteLocked && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()){
                isRouteLocked = false;
                new Handler().postDelayed(() -> {
                    showRouteDetails();
                }, 3000L);

            }
        }
    }

    public final boolean onSearchAction(final TextView view, int actionId, KeyEvent keyEvent){
        // Only the IME search action starts a search; other actions fall through.
        if(actionId == EditorInfo.IME_ACTION_SEARCH){
            SharedPreferences hereMapsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // With no stored limit, both values are 0, so 0 < 0 is false and the search runs
            // without that request quota.
            long requestCount = hereMapsPrefs.contains("here-maps-request-count") ? hereMapsPrefs.getLong("here-maps-request-count",0L) : 0L;
            long requestLimit = hereMapsPrefs.contains("here-maps-request-limit") ? hereMapsPrefs.getLong("here-maps-request-limit",0L) : 0L;
            String placeText = view.getText().toString();
            boolean hereRequestsAvailable = requestCount < requestLimit;
            t.b(cityConfig, placeText, hereRequestsAvailable, this).addOnCompleteListener(new PlaceSearchCompleteListener(this, hereRequestsAvailable, placeText));
            searchInput.setAdapter(null);
            searchInput.setAdapter(searchAdapter);
            searchInput.dismissDropDown();
        }
        // Returning false leaves the editor action unconsumed, so the default handling still runs.
        return false;
    }

    public final void openUserProfile(UserReport report, View v) {
        Intent userProfile = new Intent(this, UserProfileActivity.class);
        userProfile.putExtra("extra-config-ciudad", cityConfig);
        userProfile.putExtra("extra-user-id",  report.getUserId());
        // The profile result comes back with request code 13.
        startActivityForResult(userProfile, 13);
    }

    public final void showAcquisitionChannelDialog(ArrayList channels) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_acquisition_channel);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RecyclerView rvChannels = (RecyclerView) dialog.findViewById(R.id.rv_channels);
        rvChannels.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        com.microsoft.clarity.N4.b adapter = new com.microsoft.clarity.N4.b(channels, new l0.z() {
            @Override
            public void a(HashMap item) {
                // The stamp is epoch milliseconds. Picking an item calls dismiss(), which does not
                // fire the cancel listener, so one answer writes it once.
                getPrefs(MapsActivity.this).edit().putLong("acquisition_channel_answered_at", System.currentTimeMillis()).apply();

                Bundle params = new Bundle();
                // Items are expected to hold String values under "id" and "name". Other types
                // throw ClassCastException.
                params.putString("channel_id", (String) item.get("id"));
                params.putString("channel_name", (String) item.get("name"));
                params.putString("user_id", UalabeeUser.getInstance().getUserId());
                params.putString("os", "android");

                // Coordinates are sent only when a location is known.
                if (UalabeeUser.getInstance().getLocation() != null) {
                    params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                }

                params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                params.putString("user_gender", UalabeeUser.getInstance().getGender());
                params.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                l0.O0(MapsActivity.this, "acquisition_survey_answer", params);

                Toast.makeText(MapsActivity.this, R.string.thanks, Toast.LENGTH_SHORT).show();

                UalabeeUser.getInstance().setUserProperty(MapsActivity.this.getApplicationContext(), "acquisition_channel_id", (String) item.get("id"));

                dialog.dismiss();
            }
        });

        rvChannels.setAdapter(adapter);

        // Dismissing the dialog also counts as answered
        dialog.setOnCancelListener(dialogInterface -> {
            getPrefs(MapsActivity.this).edit().putLong("acquisition_channel_answered_at", System.currentTimeMillis()).apply();
        });

        // Showing a dialog on a finishing activity can fail with a bad window token, so it is
        // skipped then.
        if (!isFinishing()) dialog.show();
    }
}
