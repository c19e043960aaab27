package com.fenrevo.fenrevo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.CityBikesStation;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.fenrevo.fenrevo.tasks.RoutesKt;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.U4.g;
import com.microsoft.clarity.U4.k;
import com.microsoft.clarity.d5.l0;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import pe.treep.app.R;

/**
 * Main map screen; also holds the static accessors that other classes use to reach its fields and
 * private methods.
 */
public class MapsActivity extends b implements OnMapReadyCallback {

    public static boolean fullScreenMode;
    public LocationManager locationManager;
    public View overlayView2;
    public ProgressBar progressBar;
    public View overlayView;
    public RelativeLayout headerLayout;
    public GoogleMap googleMap;
    public Handler handler;
    public LinearLayout bottomPanel;
    public FrameLayout topFrame;
    public Route route;
    public View anchorView;
    public CountDownTimer countDownTimer;
    public String originLabel;
    public LatLng cameraTarget;
    public String bikeIconUrl;
    public LatLng cityCenter;
    public FrameLayout contentFrame;
    public Dialog dialog;
    public CardView cardContainer;
    public SimpleDraweeView avatarImage;
    public LinearLayout searchView;
    public LottieAnimationView loadingAnimation;
    public z0 placesAdapter;
    public SharedPreferences sessionPrefs;
    public NestedScrollView scrollView;
    public ImageView iconView;
    public boolean isBottomSheetExpanded;
    public Dialog loadingDialog;
    public String selectedReportId;
    public BadgeDrawable chatBadge;
    public ConfigCiudad cityConfig;
    public String alertId;
    public BottomNavigationView bottomNavigationView;
    public ImageView arrowDownIcon;
    public final ArrayList markers = new ArrayList();
    public final ArrayList stopMarkers = new ArrayList();
    public LatLngBounds mapBounds = new LatLngBounds(southWestBound, northEastBound);
    public ArrayList alerts = new ArrayList();
    public ArrayList bikeStations = new ArrayList();
    public ArrayList reportTypes = new ArrayList();
    public long lastUpdateTime = 0L;
    public long lastCameraTime = 0L;
    public boolean pendingTicketRewards = false;
    public boolean isReportMode = false;
    public boolean favLinesLoading = false;
    public boolean favLinesFirstLoad = true;
    /**
     * -1 means no city id came from a deep link; it is compared against -1 before use.
     */
    public int cityIndex = -1;
    /**
     * "-1" means no route id came from a deep link.
     */
    public String selectedRouteId = "-1";
    public boolean initialized = false;
    public boolean favLoaded = false;
    public boolean isBusy = false;
    public boolean isRouteLocked = false;
    public boolean isCameraMoving = false;
    public boolean isDialogShown = false;

    /**
     * Reason for a camera move; passed to moveCameraTo, as in the ALERT case below.
     */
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

    // Handles deep links (app scheme, http/https) and geo: intents
    private void handleIntent() {
        // Both checks must pass before the switch, because switching on a null scheme string
        // throws NullPointerException.
        if (getIntent().getData() == null){
            return;
        }
        if (getIntent().getScheme() == null){
            return;
        }
        System.out.println("getIntent().getData() = " + getIntent().getData());
        System.out.println("getIntent().getScheme() = " + getIntent().getScheme());
        // The referrer is handled for every link that has data and a scheme, before any branch
        // runs.
        handleReferrer();
        switch (getIntent().getScheme()) {
            case "geo":
                // This is set before geocoding and reset only on the missing-config path below, so
                // the flag stays set while the city lookup is pending.
                isCameraMoving = true;
                String locationStr;
                try {
                    // Decodes %XX escapes and turns '+' into a space. For example
                    // "-34.6,-58.4?z=15" gives locQ[0] = "-34.6,-58.4".
                    locationStr = URLDecoder.decode(getIntent().getData().getEncodedSchemeSpecificPart(), String.valueOf(Charset.defaultCharset()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    locationStr = null;
                }
                if (locationStr != null) {
                    String[] locQ = locationStr.split("\\?");
                    // "geo:?q=..." leaves an empty latitude part, so no position is built and
                    // nothing happens.
                    if (!locQ[0].split(",")[0].isEmpty()) {
                        // A non-numeric coordinate makes parseDouble throw NumberFormatException,
                        // and this method does not catch it.
                        LatLng position = new LatLng(Double.parseDouble(locQ[0].split(",")[0]),
                                Double.parseDouble(locQ[0].split(",")[1]));
                        // A position of (0,0) means no coordinates were given, so the text after
                        // "?q=" is geocoded instead. "0,0?q=Plaza Mayor" looks up "Plaza Mayor".
                        if (position.equals(new LatLng(0, 0))) {
                            String placeName = locationStr.split("\\?q=")[1];
                            Geocoder geocoder = new Geocoder(this);
                            try {
                                // Up to 5 matches are requested and only the first is used. If the
                                // lookup throws, the position stays (0,0).
                                List<Address> foundGeocode = geocoder.getFromLocationName(placeName, 5);
                                if (foundGeocode != null) {
                                    Address address = foundGeocode.get(0);
                                    address.getLatitude();
                                    address.getLongitude();

                                    position = new LatLng(address.getLatitude(),
                                            address.getLongitude());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Resolving the city needs the current config. Without it the camera flag
                        // is cleared so it is not left set.
                        if (cityConfig == null) {
                            Toast.makeText(this, R.string.unexpected_error_try_again, Toast.LENGTH_LONG).show();
                            isCameraMoving = false;
                            break;
                        }
                        // This is an effectively final copy, so the lambda can capture the
                        // position that was reassigned above.
                        final LatLng _position = position;
                        CitiesKt.getCityByLatLng(position, this, "MapsActivity", null).addOnCompleteListener(task -> onCityResolved(_position, task));
                    }
                }
                break;
            case "ualabee":
            case "https":
            case "http":
                if (!getIntent().getData().getPathSegments().isEmpty() && getIntent().getData().getPathSegments().get(0).equals("ticket_rewards") || getIntent().getData().getHost().equals("ticket_rewards")) {
                    if (!l0.B1(this)) {
                        Toast.makeText(this, R.string.login_required_for_ticket_rewards, Toast.LENGTH_LONG).show();
                        l0.o1(this, false, true);
                        // Records that ticket rewards were asked for while the user was not logged
                        // in.
                        pendingTicketRewards = true;
                    } else {
                        l0.Z0(this, cityConfig);
                    }
                } else if (getIntent().getData().getPathSegments().size() > 1 && getIntent().getData().getPathSegments().get(0).equals("user_reports") || getIntent().getData().getHost().equals("user_reports")) {
                    selectedReportId = getIntent().getData().getLastPathSegment();
                    loadDataInBackground();
                } else if (getIntent().getData().getPathSegments().size() > 1 && getIntent().getData().getPathSegments().get(0).equals("news") || getIntent().getData().getPathSegments().size() > 0 && getIntent().getData().getHost().equals("news")) {
                    alertId = getIntent().getData().getLastPathSegment();
                    // If the alerts are not loaded yet, or none match, alertId keeps its value. It
                    // is cleared only after a match is shown.
                    if (alerts.size() > 0){
                        for (Object o: alerts){
                            Alert alert = (Alert) o;
                            if (alert.getAlertId().equals(alertId)) {
                                new g(this, (Alert) o, getClass().getName(), String.valueOf(cityConfig.getCityId())).show();
                                // A latitude of 0 is taken as an alert without a location. The
                                // camera keeps its current zoom.
                                if (alert.getLocation().getLatitude() != 0) {
                                    moveCameraTo(MapAction.ALERT, new LatLng(alert.getLocation().getLatitude(), alert.getLocation().getLongitude()), googleMap.getCameraPosition().zoom, null);
                                }
                                alertId = null;
                                break;
                            }
                        }
                    }

                } else if (getIntent().getData().getPathSegments().size() == 1 && getIntent().getData().getPathSegments().get(0).equals("news") || getIntent().getData().getPathSegments().size() == 0 && getIntent().getData().getHost().equals("news")) {
                    favLoaded = true;
                    progressBar.setVisibility(View.VISIBLE);
                    loadCityAlerts();
                } else if (getIntent().getData().getPathSegments().size() >= 1 && getIntent().getData().getPathSegments().get(0).equals("share_app") || getIntent().getData().getHost().equals("share_app")) {
                    shareApp();
                } else if (getIntent().getData().getPathSegments().size() >= 1 && getIntent().getData().getPathSegments().get(0).equals("new_map_report") || getIntent().getData().getHost().equals("new_map_report") ) {
                    // The lock is set before the login check, so it is set even when the user is
                    // sent to log in.
                    isRouteLocked = true;
                    if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                        l0.o1(this, false, false);
                    } else {
                        if (getIntent().getData().getPathSegments().size() == 2) {
                            cityIndex = Integer.parseInt(getIntent().getData().getPathSegments().get(1));
                        }
                        if (getIntent().getData().getHost().equals("new_map_report") && getIntent().getData().getPathSegments().size() == 1 ){
                            cityIndex = Integer.parseInt(getIntent().getData().getPathSegments().get(0));
                        }
                        if (cityConfig != null) {
                            // Loads the linked city only when it differs from the current one;
                            // otherwise the current city's config is loaded again. Nothing loads
                            // when cityConfig is null.
                            if (cityIndex != -1 && cityConfig.getCityId() != cityIndex) {
                                CitiesKt.getCityConfig(this, cityIndex).addOnCompleteListener(task -> onConfigLoaded(task));
                            } else {
                                CitiesKt.getCityConfig(this, cityConfig.getCityId()).addOnCompleteListener(task -> onConfigLoaded(task));
                            }
                        }
                    }
                } else if (getIntent().getData().getPathSegments().size() >= 1 && getIntent().getData().getPathSegments().get(0).equals("add_fav_place") || getIntent().getData().getHost().equals("add_fav_place") ) {
                    if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                        l0.o1(this, false, true);
                    } else {
                        Intent placePickerIntent = new Intent(MapsActivity.this, PlacePickerActivity.class);
                        placePickerIntent.putExtra("extra-config-ciudad", cityConfig);
                        placePickerIntent.putExtra("extra-place-type", "add_place_placeholder");
                        try {
                            // The result comes back to onActivityResult with request code 5. A
                            // failure to start the picker is only printed.
                            startActivityForResult(placePickerIntent, 5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (getIntent().getData().getPathSegments().size() >= 1 && getIntent().getData().getPathSegments().get(0).equals("send_feedback") || getIntent().getData().getHost().equals("send_feedback")  ) {
                    onSendFeedbackClicked();
                } else if (getIntent().getData().getPathSegments().size() >= 1 && getIntent().getData().getPathSegments().get(0).equals("recharge_spots") || getIntent().getData().getHost().equals("recharge_spots")  ) {
                    // These flags are set before any map work in this branch.
                    isBusy = true;
                    initialized = true;
                    isReportMode = true;
                    headerLayout.setVisibility(View.VISIBLE );
                    clearTempMarkers();
                    // This branch reads cityConfig without a null check, so the config must
                    // already be loaded.
                    LatLng cityPos = new LatLng(cityConfig.getMapConf().getMapCenterLat(), cityConfig.getMapConf().getMapCenterLng());
                    // With both location providers off, stops are loaded around the city center.
                    // With a provider on but either permission missing, nothing is loaded here.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        loadNearbyStops(1000.0, cityPos);
                    } else if (ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        requestLastLocation();
                    }
                    // Clearing the data makes any later call of this method on the same intent
                    // return at the first check.
                    getIntent().setData(null);
                }  else if (getIntent().getData().getPathSegments().size() > 1 && getIntent().getData().getPathSegments().get(0).equals("fav_lines") || getIntent().getData().getHost().equals("fav_lines")) {
                    // A missing user and an anonymous user take different paths. For a missing
                    // user, l0.o1 runs only after l0.S0's task completes.
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        l0.S0(this).addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                l0.o1(MapsActivity.this, false, true);
                            }
                        });
                    } else if (FirebaseAuth.getInstance().getCurrentUser().isAnonymous()){
                        l0.o1(this, false, true);
                    } else {
                        // favLinesFirstLoad makes this run at most once per activity instance.
                        // break leaves the switch.
                        if (!favLinesFirstLoad) break;
                        favLinesLoading = true;
                        favLinesFirstLoad = false;

                        if (getIntent().getData().getHost().equals("fav_lines")) {
                            if (getIntent().getData().getPathSegments().get(1) != null && !getIntent().getData().getPathSegments().get(1).isEmpty()) {
                                cityIndex = Integer.parseInt(getIntent().getData().getPathSegments().get(1));
                            }
                        } else {
                            if (getIntent().getData().getPathSegments().get(2) != null && !getIntent().getData().getPathSegments().get(2).isEmpty()) {
                                cityIndex = Integer.parseInt(getIntent().getData().getPathSegments().get(2));
                            }
                        }
                        // Only a toast is shown. The route lookup below still runs.
                        if (cityIndex == -1){
                            Toast.makeText(this, R.string.deep_link_broken, Toast.LENGTH_SHORT).show();
                        }
                        if (getIntent().getData().getLastPathSegment() != null && !getIntent().getData().getLastPathSegment().isEmpty()) {
                            selectedRouteId = getIntent().getData().getLastPathSegment();
                        }
                        if (selectedRouteId == "-1"){
                            Toast.makeText(this, R.string.deep_link_broken, Toast.LENGTH_SHORT).show();
                        }
                        if (getIntent().getData().getLastPathSegment() != null && !getIntent().getData().getLastPathSegment().isEmpty()) {
                            selectedRouteId = getIntent().getData().getLastPathSegment();
                        }
                        if (selectedRouteId == "-1"){
                            Toast.makeText(this, R.string.deep_link_broken, Toast.LENGTH_SHORT).show();
                        }
                        RoutesKt.getRouteById(cityIndex, selectedRouteId).addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                // An unsuccessful task ends here with no message.
                                if (task.isSuccessful()) {
                                        MapsActivity.setRoute(MapsActivity.this, (Route) task.getResult());
                                        if (MapsActivity.getRoute(MapsActivity.this) != null) {
                                            // These checks read the activity's state when the
                                            // callback runs, not values captured when the link was
                                            // handled.
                                            if (MapsActivity.isFavLinesLoading(MapsActivity.this) && MapsActivity.getCityIndex(MapsActivity.this) != -1 && MapsActivity.getSelectedRouteId(MapsActivity.this) != "-1") {
                                                // Cleared before the add call, so a repeated
                                                // callback does not add the route again.
                                                MapsActivity.setFavLinesLoading(MapsActivity.this, false);
                                                MapsActivity activity = MapsActivity.this;
                                                l0.v1(activity, MapsActivity.getCityIndex(activity), MapsActivity.getSelectedRouteId(MapsActivity.this), MapsActivity.getRoute(MapsActivity.this), UalabeeUser.getInstance().getFavRoutes()).addOnCompleteListener(this::postFavoriteResult);
                                            }
                                        } else {
                                            // A null route with the network available ends
                                            // silently. The dialog is shown only when offline.
                                            if (!MapsActivity.this.isNetworkAvailable()) {
                                                Log.e("MapsActivity", "No se pudo cargar la linea!");
                                                MapsActivity.this.runOnUiThread(this::showNoInternetDialog);
                                            }
                                        }
                                    }
                            }

                            // The dialog cannot be cancelled, so the user must choose retry or
                            // exit.
                            public final void showNoInternetDialog() {
                                // Crear un AlertDialog.Builder
                                AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                                builder.setMessage("Esta app requiere una conexión a internet activa. Comprueba tu conexión a internet e intenta nuevamente.")
                                        .setPositiveButton("Reintentar", (dialog, which) -> onRetryClicked(dialog, which))
                                        .setNegativeButton("Salir", (dialog, which) -> onExitClicked(dialog, which));

                                // Desactivar la cancelación por toque fuera del cuadro de diálogo
                                builder.setCancelable(false);

                                // Mostrar el cuadro de diálogo
                                MapsActivity.setNoInternetDialog(MapsActivity.this, builder.create());
                                MapsActivity.getNoInternetDialog(MapsActivity.this).show();
                            }

                            public final void onExitClicked(DialogInterface dialog, int which) {
                                // Finalizar la actividad actual
                                MapsActivity.this.finish();
                            }

                            public final void onRetryClicked(DialogInterface dialog, int which) {
                                MapsActivity.refreshUi(MapsActivity.this);
                            }

                            private void showFavoriteResult(Task task) {
                                // Any failed task is reported as the line already being a
                                // favorite.
                                if (!task.isSuccessful()) {
                                    Toast.makeText(MapsActivity.this, "Esta línea ya está entre tus favoritos", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(MapsActivity.this, "La línea  " + MapsActivity.getRoute(MapsActivity.this).getRouteName() + " se agregó a tus favoritos ❤\uFE0F", Toast.LENGTH_SHORT).show();
                                }
                            }

                            private void postFavoriteResult(Task task) {
                                MapsActivity.this.runOnUiThread(() -> showFavoriteResult(task));
                            }
                        });
                    }
                } else {
                    // Links that match no branch are only logged.
                    Log.d("MapsActivity", getIntent().getData().toString());
                }
        }
    }

    /**
     * The static helpers below read or write one field, or forward to one instance method,
     * unchanged.
     */
    public static Handler getHandler(MapsActivity activity) {
        return activity.handler;
    }

    public static void callHandleJsonObject(MapsActivity activity, JSONObject object) {
        activity.handleJsonObject(object);
    }

    public static void callShowAdMarker(MapsActivity activity, AdMarker marker) {
        activity.showAdMarker(marker);
    }

    public static BadgeDrawable getChatBadge(MapsActivity activity) {
        return activity.chatBadge;
    }

    /**
     * The sheet is filled from the station but shown only when a city config is given. The
     * activity must be a FragmentActivity, or the cast throws ClassCastException.
     */
    public static void showBikeStationDetails(CityBikesStation station, ConfigCiudad ciudad, Activity activity) {
        k sheet = k.e();
        sheet.f(station.getAddress());
        sheet.h(station.getBikesAvailable());
        sheet.j(station.getDocksAvailable());
        if (ciudad != null) {
            sheet.l(ciudad.getConf().getBikePackageName());
            sheet.i(ciudad.getCityId());
            sheet.show(((FragmentActivity) activity).getSupportFragmentManager(), "bike_station_details");
        }
    }

    public static void callUpdateLocation(MapsActivity activity, LatLng lng) {
        activity.updateLocation(lng);
    }

    /**
     * This setter, like the others below, returns the value it assigned so the call can be used as
     * an expression.
     */
    public static ArrayList setReportTypes(MapsActivity activity, ArrayList list) {
        activity.reportTypes = list;
        return list;
    }

    public static Dialog getLoadingDialog(MapsActivity activity) {
        return activity.loadingDialog;
    }

    public static void callHandleMarkerClick(MapsActivity activity, Marker marker) {
        activity.handleMarkerClick(marker);
    }

    public static long getLastUpdateTime(MapsActivity activity) {
        return activity.lastUpdateTime;
    }

    public static ConfigCiudad getCurrentCityConfig(MapsActivity activity) {
        return activity.cityConfig;
    }

    public static LottieAnimationView getLoadingAnimation(MapsActivity activity) {
        return activity.loadingAnimation;
    }

    public static void callUpdateUi(MapsActivity activity) {
        activity.updateUi();
    }

    public static boolean getBottomSheetExpanded(MapsActivity activity) {
        return activity.isBottomSheetExpanded;
    }

    public static long setLastUpdateTime(MapsActivity activity, long time) {
        activity.lastUpdateTime = time;
        return time;
    }

    public static View getOverlayView(MapsActivity activity) {
        return activity.overlayView;
    }

    public static void callApplyMode(MapsActivity activity, int mode) {
        activity.applyMode(mode);
    }

    public static void callApplyCityConfig(MapsActivity activity, ConfigCiudad ciudad, boolean flag) {
        activity.applyCityConfig(ciudad, flag);
    }

    public static void callShowUserReport(MapsActivity activity, UserReport report, Marker marker) {
        activity.showUserReport(report, marker);
    }

    public static long getLastCameraTime(MapsActivity activity) {
        return activity.lastCameraTime;
    }

    public static void logFirebaseFailure(Exception e) {
        Log.e("MapsActivity", "onFailure: Firebase", e);
    }

    public static boolean callMatchesQuery(MapsActivity activity, String value) {
        return activity.matchesQuery(value);
    }

    public static NestedScrollView getScrollView(MapsActivity activity) {
        return activity.scrollView;
    }

    public static boolean getCameraMoving(MapsActivity activity) {
        return activity.isCameraMoving;
    }

    public static GoogleMap getGoogleMap(MapsActivity activity) {
        return activity.googleMap;
    }

    public static long setLastCameraTime(MapsActivity activity, long time) {
        activity.lastCameraTime = time;
        return time;
    }

    /**
     * Has the shape of a click handler that closes the given dialog.
     */
    public static void dismissOnClick(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public static ArrayList getStopMarkers(MapsActivity activity) {
        return activity.stopMarkers;
    }

    public static boolean getFullScreenMode() {
        return fullScreenMode;
    }

    public static void callReloadMap(MapsActivity activity) {
        activity.reloadMap();
    }

    public static View getAnchorView(MapsActivity activity) {
        return activity.anchorView;
    }

    public static void callResetMapState(MapsActivity activity) {
        activity.resetMapState();
    }

    public static ConfigCiudad setCurrentCityConfig(MapsActivity activity, ConfigCiudad config) {
        activity.cityConfig = config;
        return config;
    }

    public static FrameLayout getContentFrame(MapsActivity activity) {
        return activity.contentFrame;
    }

    public static boolean getRouteLocked(MapsActivity activity) {
        return activity.isRouteLocked;
    }

    public static LatLngBounds getMapBounds(MapsActivity activity) {
        return activity.mapBounds;
    }

    public static ArrayList getBikeStations(MapsActivity activity) {
        return activity.bikeStations;
    }
}
