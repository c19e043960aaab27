package com.fenrevo.fenrevo.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.db.AppDatabase;
import com.fenrevo.fenrevo.objects.ActionType;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.microsoft.clarity.M4.J1;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.d5.l0;
import com.microsoft.clarity.f1.f;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pe.treep.app.R;

/**
 * Map screen that receives its map through OnMapReadyCallback. Its state is held in public fields,
 * which are also reachable through the static accessors below.
 */
public class MapsActivity extends b implements OnMapReadyCallback {

    private static final String TAG = "MapsActivity";
    private static final int REQUEST_CITY_CODE_TUTORIAL = 22;

    public static boolean isRunning;
    /**
     * Static, so every instance shares it. showReportCreatedDialog reads it to find the points for
     * "alert_create", and every element must be an ActionType or that loop's cast fails.
     */
    public static ArrayList actionTypes = new ArrayList<>();
    public View bottomPanel;
    public ProgressBar progressBar;
    public RelativeLayout headerLayout;
    public ImageView photoImage;
    public FavPlace selectedFavPlace;
    public SharedPreferences prefs;
    public View rootView;
    public String selectedStatusName;
    public LatLng destinationLatLng;
    public String pendingQuery;
    public LatLng mapCenter;
    public int iconAWidth;
    public LatLng originLatLng;
    public int iconAHeight;
    public LatLng cityLatLng;
    public Dialog progressDialog;
    public int iconBWidth;
    public int iconBHeight;
    public boolean hasCustomIcons;
    public TextView addressText;
    public String deviceId;
    public BroadcastReceiver connectivityReceiver;
    public Handler handler;
    public Task userTask;
    public Handler uiHandler;
    public TextView infoText;
    public f bottomSheetBehavior;
    public TextView titleText;
    public View overlayView;
    public View routePanel;
    public LinearLayout bottomSheetLayout;
    public ConstraintLayout mainLayout;
    public RelativeLayout mapOverlay;
    public RecyclerView favPlacesList;
    public LottieAnimationView loadingAnimation;
    public RecyclerView reportRecycler;
    public JSONArray affectedRoutesJson;
    public View listPanel;
    public SharedPreferences sessionPrefs;
    public FrameLayout bottomSheetContainer;
    public String cityName;
    public ExtendedFloatingActionButton addReportFab;
    public String destinationName;
    public RelativeLayout bannerLayout;
    public ExtendedFloatingActionButton fabRoute;
    public RelativeLayout infoLayout;
    public ConfigCiudad cityConfig;
    public RecyclerView alertTypesRecycler;
    public ExtendedFloatingActionButton fabFavorite;
    public float iconAAnchorX;
    public FrameLayout alertsContainer;
    public float iconAAnchorY;
    public float iconBAnchorX;
    public LinearLayout listLayout;
    public float iconBAnchorY;
    public RecyclerView affectedRoutesRecycler;
    public ImageView logoView;
    public TextView hintText;
    public LinearLayoutCompat activeUsersBanner;
    public Location lastLocation = null;
    /**
     * The source that made this task is thrown away at once, so the task never completes unless
     * setLoadTask swaps it for another.
     */
    public Task loadTask = new TaskCompletionSource<>().getTask();
    public ArrayList favPlaceList = new ArrayList<>();
    public boolean firstLoad = true;
    public ConfigCiudad selectedCity = null;
    public ArrayList bikeStations = new ArrayList<>();
    public int cityIndex = -1;
    public String selectedRouteId = "-1";
    public ArrayList searchResults = new ArrayList<>();
    public boolean adsLoading = false;
    public boolean isFirstStart = true;
    public boolean cameraPaddingSet = false;
    public int retryCount = 0;
    public boolean favoriteOpen = false;
    public boolean favLoaded = false;
    public ArrayList blockedItems = null;
    public boolean cityLocked = false;
    public boolean reportOpen = false;
    public boolean stopSelected = false;
    public final boolean isDebugBuild;
    public boolean mapReady;
    public boolean hasPermission;
    public boolean keyboardVisible;
    public Float cachedDistance;
    public boolean bannerShown;
    public int statusCode;
    public MapsActivityState cameraMode;

    public enum LocationRole {
        FROM,
        DESTINATION,
        REPORT
    }

    /**
     * Picks the city to show. On the first load a cached config is applied at once and then
     * fetched again by its stored id. Otherwise the city comes from the stored id, from the
     * location flow, or from the fixed city_id resource.
     */
    private void restoreCity() {
        // Runs only while firstLoad holds and the stored JSON is non-empty. An empty or absent
        // value skips straight to the lookup below.
        if (firstLoad && prefs.contains("last-city-config-v1") && prefs.getString("last-city-config-v1", "") != null
                && !prefs.getString("last-city-config-v1", "").equals("")) {

            String cityString = prefs.getString("last-city-config-v1", "");

            // Gson returns null for the literal JSON "null", and that case falls through to the
            // lookup below as if nothing were cached.
            ConfigCiudad city = (ConfigCiudad) new Gson().fromJson(cityString, CitiesKt.cityConfigType);
            cityConfig = city;
            if (city != null) {
                // cityConfig is set before these calls, so the auth and report loading start
                // against the cached city.
                applyCityConfig(city, true);
                ensureAuthAndLoad(0);
                loadConfigAndReports();
                // The fresh config is looked up by the stored city id and handled in
                // onConfigLoaded. It may then replace the cached copy applied above.
                CitiesKt.getCityConfig(this, prefs.getInt("pref-current-city", -1)).addOnCompleteListener(task -> onConfigLoaded(task));
                // Returning here keeps the fallback lookup below from fetching the config a second
                // time.
                return;
            }
        }
        // When all cities are unlocked the user's stored choice is used. If not, the app is pinned
        // to the city_id resource and the stored id is ignored.
        if (getResources().getBoolean(R.bool.unlock_all_cities)) {
            if (prefs.getInt("pref-current-city", -1) == -1) {
                // -1 is the default for "no city stored yet", so the location flow has to pick
                // one.
                checkLocationPermission();
            } else {
                CitiesKt.getCityConfig(this, prefs.getInt("pref-current-city", -1)).addOnCompleteListener(task -> onConfigLoaded(task));
            }
        } else {
            CitiesKt.getCityConfig(this, getResources().getInteger(R.integer.city_id)).addOnCompleteListener(task -> onConfigLoaded(task));
        }
    }

    /**
     * context must be an Activity, or the cast throws. A signed-in user is also required, because
     * getCurrentUser returns null otherwise and getPhotoUrl is then called on null.
     */
    public static void showAddedPointsToast(String points, Context context) {
        Activity activity = ((Activity) context);

        View toastView = activity.getLayoutInflater().
                inflate(R.layout.toast_added_points, activity.findViewById(R.id.toast_layout));
        ImageView userAvatarImageView = toastView.findViewById(R.id.ivProfilePicture);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Uri profilePictureUrl = user.getPhotoUrl();
        userAvatarImageView.setImageURI(profilePictureUrl);
        TextView textView = toastView.findViewById(R.id.text);
        textView.setText(points);
        Toast toastDetail = new Toast(context);
        toastDetail.setView(toastView);
        toastDetail.setDuration(Toast.LENGTH_LONG);
        // A y offset of 500 px moves the toast below the center of the screen.
        toastDetail.setGravity(Gravity.CENTER, 0, 500);
        toastDetail.show();
    }

    /**
     * Static accessors and setters for the fields. Each setter returns the value it stored.
     */
    public static Dialog getProgressDialog(MapsActivity mapsActivity) {
        return mapsActivity.progressDialog;
    }

    public static ExtendedFloatingActionButton getFabRoute(MapsActivity mapsActivity) {
        return mapsActivity.fabRoute;
    }

    public static void triggerHeartbeat(MapsActivity mapsActivity) {
        mapsActivity.sendHeartbeat();
    }

    public static int getCityIndex(MapsActivity mapsActivity) {
        return mapsActivity.cityIndex;
    }

    public static ArrayList setFavPlaceList(MapsActivity mapsActivity, ArrayList places) {
        mapsActivity.favPlaceList = places;
        return places;
    }

    /**
     * Reads an entry by id from the local database on a background thread.
     */
    public static Task loadPlaceAsync(int placeId, Context context) {
        // Only trySetResult is ever called. If the lookup throws, the exception is logged and the
        // returned task never completes, so callers get no failure callback. A null row completes
        // the task with null.
        TaskCompletionSource placeTaskCompletionSource = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppDatabase db = l0.Y(context.getApplicationContext());
                    placeTaskCompletionSource.trySetResult(db.eleventhDao().getCityInfoById(placeId));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
        return placeTaskCompletionSource.getTask();
    }

    public static ProgressBar getProgressBar(MapsActivity mapsActivity) {
        return mapsActivity.progressBar;
    }

    public static ImageView getLogoView(MapsActivity mapsActivity) {
        return mapsActivity.logoView;
    }

    public static View getRootView(MapsActivity mapsActivity) {
        return mapsActivity.rootView;
    }

    public static boolean isFavLoaded(MapsActivity mapsActivity) {
        return mapsActivity.favLoaded;
    }

    public static String setSelectedStatusName(MapsActivity mapsActivity, String selectedStatusName) {
        mapsActivity.selectedStatusName = selectedStatusName;
        return selectedStatusName;
    }

    public static ExtendedFloatingActionButton getAddReportFab(MapsActivity mapsActivity) {
        return mapsActivity.addReportFab;
    }

    public static RelativeLayout getBannerLayout(MapsActivity mapsActivity) {
        return mapsActivity.bannerLayout;
    }

    public static Task startInitUser(MapsActivity mapsActivity) {
        return mapsActivity.initUser();
    }

    public static boolean isReportOpen(MapsActivity mapsActivity) {
        return mapsActivity.reportOpen;
    }

    public static String getPendingQuery(MapsActivity mapsActivity) {
        return mapsActivity.pendingQuery;
    }

    public static LinearLayoutCompat getActiveUsersBanner(MapsActivity mapsActivity) {
        return mapsActivity.activeUsersBanner;
    }

    public static RelativeLayout getInfoLayout(MapsActivity mapsActivity) {
        return mapsActivity.infoLayout;
    }

    public static void requestChatWarningLevels(MapsActivity mapsActivity) {
        mapsActivity.fetchChatWarningLevels();
    }

    public static boolean setReportOpen(MapsActivity mapsActivity, boolean reportOpen) {
        mapsActivity.reportOpen = reportOpen;
        return reportOpen;
    }

    public static String setPendingQuery(MapsActivity mapsActivity, String pendingQuery) {
        mapsActivity.pendingQuery = pendingQuery;
        return pendingQuery;
    }

    public static FrameLayout getBottomSheetContainer(MapsActivity mapsActivity) {
        return mapsActivity.bottomSheetContainer;
    }

    public static RecyclerView getAlertTypesRecycler(MapsActivity mapsActivity) {
        return mapsActivity.alertTypesRecycler;
    }

    public static boolean getHasCustomIcons(MapsActivity mapsActivity) {
        return mapsActivity.hasCustomIcons;
    }

    public static LatLng getOriginLatLng(MapsActivity mapsActivity) {
        return mapsActivity.originLatLng;
    }

    public static View getListPanel(MapsActivity mapsActivity) {
        return mapsActivity.listPanel;
    }

    public static boolean isCameraPaddingSet(MapsActivity mapsActivity) {
        return mapsActivity.cameraPaddingSet;
    }

    public static View getRoutePanel(MapsActivity mapsActivity) {
        return mapsActivity.routePanel;
    }

    public static boolean setHasCustomIcons(MapsActivity mapsActivity, boolean hasCustomIcons) {
        mapsActivity.hasCustomIcons = hasCustomIcons;
        return hasCustomIcons;
    }

    public static LatLng setOriginLatLng(MapsActivity mapsActivity, LatLng originLatLng) {
        mapsActivity.originLatLng = originLatLng;
        return originLatLng;
    }

    public static RecyclerView getReportRecycler(MapsActivity mapsActivity) {
        return mapsActivity.reportRecycler;
    }

    /**
     * Shows the "report created" toast, then (when sharing is enabled) a share dialog after a short delay,
     * and finally a toast with the points earned.
     *
     * @param alertName        first value passed on to the report sharing call
     * @param alertTypeName    second value passed on to the report sharing call
     * @param alertSubTypeName third value passed on to the report sharing call
     * @param report           The created report's data
     * @param context          The context to use for resources and inflation
     */
    public static void showReportCreatedDialog(String alertName, String alertTypeName, String alertSubTypeName, JSONObject report,
                                               Context context) {
        String shareDescription;

        // Default share text, used unless the report has a positive status_id.
        shareDescription = context.getString(R.string.share_alert_msg, context.getString(R.string.app_name));
        String pictureUrl = null;

        try {
            // If status_id is missing, the JSONException skips the picture lookup too, and
            // pictureUrl stays null.
            if (report.getInt("status_id") > 0) {
                shareDescription = context.getString(R.string.share_validated_report_desc);
            }
            // icon_url is read first, and report_picture_url overrides it when present. If
            // icon_url is absent, pictureUrl stays null and report_picture_url is never checked.
            pictureUrl = report.getString("icon_url");
            if (report.has("report_picture_url")) {
                pictureUrl = report.getString("report_picture_url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Infla un toast simple
        Activity activity = ((Activity) context);

        // context must be an Activity here as well.
        View toastView = activity.getLayoutInflater().
                inflate(R.layout.toast_alert_finished, activity.findViewById(R.id.toast_layout_root));
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();

        // The "created" toast above is always shown. Only the share dialog and the points toast
        // depend on this flag.
        if (!context.getResources().getBoolean(R.bool.show_share_buttons)) { //DISABLE CALL TO ACTION FOR SHARING
            return;
        }

        // Create dialog
        final Dialog dialog = new Dialog(context);
        // The dialog reuses the toast's layout. The description and social network views it hides
        // by default are made visible below.
        dialog.setContentView(R.layout.toast_alert_finished);
        Window window = dialog.getWindow();
        if (window != null) {
            // Make the background transparent
            window.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
        }

        dialog.setCancelable(true);

        // Get references to views
        TextView tvTitle = dialog.findViewById(R.id.title);
        TextView tvSubtitle = dialog.findViewById(R.id.subtitle);
        View tvRuta = (TextView) dialog.findViewById(R.id.description);
        ImageView iconFacebook = dialog.findViewById(R.id.facebook_icon);
        ImageView iconTwitter = dialog.findViewById(R.id.twitter_icon);
        ImageView iconWhatssap = dialog.findViewById(R.id.whatsapp_icon);
        ImageView iconOthers = dialog.findViewById(R.id.others);

        // The share task is started before the dialog is shown. On failure it is only logged, and
        // the share icons are handed to the success listener.
        l0.K(alertName, alertTypeName, alertSubTypeName, pictureUrl, true, context).addOnFailureListener(e -> logException(e))
                .addOnSuccessListener(new J1(iconFacebook, shareDescription, context, iconTwitter, iconWhatssap, report, iconOthers));

        View llSocialNetworks = (LinearLayout) dialog.findViewById(R.id.social_networks);

        // Customize text
        tvTitle.setText(R.string.share_report_after_create_title);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTitle.setTypeface(tvTitle.getTypeface(), Typeface.BOLD);
        tvSubtitle.setText(R.string.share_report_after_create_desc);
        tvRuta.setVisibility(View.VISIBLE);
        llSocialNetworks.setVisibility(View.VISIBLE);

        // Show the dialog after a short delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Check if the activity is still valid before showing the dialog
                if (!((Activity) context).isFinishing()) {
                    dialog.show();
                }
            }
        }, 3500L);

        //Create points toast
        long reportPoints = 0;
        // Every entry is scanned and the last "alert_create" match wins. With no match or an empty
        // list, the points stay 0.
        for (ActionType at : (ArrayList<ActionType>) actionTypes) {
            if (at.getId().equals("alert_create")) {
                reportPoints = at.getPendingScore();
            }
        }
        String pointsText = "+ " + reportPoints + " ";
        // Only exactly 1 uses the singular, so 0 gives "+ 0 points" and 5 gives "+ 5 points".
        if (reportPoints == 1) {
            pointsText += context.getString(R.string.point);
        } else {
            pointsText += context.getString(R.string.points);
        }
        // Shown right away, so it can overlap the "created" toast. It needs a signed-in user, as
        // noted on showAddedPointsToast.
        showAddedPointsToast(pointsText, context);
    }

    public static boolean setCameraPaddingSet(MapsActivity mapsActivity, boolean cameraPaddingSet) {
        mapsActivity.cameraPaddingSet = cameraPaddingSet;
        return cameraPaddingSet;
    }

    public static int getStatusCode(MapsActivity mapsActivity) {
        return mapsActivity.statusCode;
    }

    public static String setCityName(MapsActivity mapsActivity, String cityName) {
        mapsActivity.cityName = cityName;
        return cityName;
    }

    public static boolean isStopSelected(MapsActivity mapsActivity) {
        return mapsActivity.stopSelected;
    }

    public static void requestConfigAndReports(MapsActivity mapsActivity) {
        mapsActivity.loadConfigAndReports();
    }

    public static RelativeLayout getMapOverlay(MapsActivity mapsActivity) {
        return mapsActivity.mapOverlay;
    }

    public static String setDestinationName(MapsActivity mapsActivity, String destinationName) {
        mapsActivity.destinationName = destinationName;
        return destinationName;
    }

    public static boolean setStopSelected(MapsActivity mapsActivity, boolean stopSelected) {
        mapsActivity.stopSelected = stopSelected;
        return stopSelected;
    }

    public static Task getUserTask(MapsActivity mapsActivity) {
        return mapsActivity.userTask;
    }

    public static ConstraintLayout getMainLayout(MapsActivity mapsActivity) {
        return mapsActivity.mainLayout;
    }

    public static int setIconAWidth(MapsActivity mapsActivity, int iconAWidth) {
        mapsActivity.iconAWidth = iconAWidth;
        return iconAWidth;
    }

    public static LatLng getDestinationLatLng(MapsActivity mapsActivity) {
        return mapsActivity.destinationLatLng;
    }

    public static View getBottomPanel(MapsActivity mapsActivity) {
        return mapsActivity.bottomPanel;
    }

    public static FrameLayout getAlertsContainer(MapsActivity mapsActivity) {
        return mapsActivity.alertsContainer;
    }

    public static int setIconAHeight(MapsActivity mapsActivity, int iconAHeight) {
        mapsActivity.iconAHeight = iconAHeight;
        return iconAHeight;
    }

    public static LatLng setDestinationLatLng(MapsActivity mapsActivity, LatLng destinationLatLng) {
        mapsActivity.destinationLatLng = destinationLatLng;
        return destinationLatLng;
    }

    public static RelativeLayout getHeaderLayout(MapsActivity mapsActivity) {
        return mapsActivity.headerLayout;
    }

    public static void refreshMarkers(MapsActivity mapsActivity) {
        mapsActivity.updateMyLocationButton();
    }

    public static int setIconBWidth(MapsActivity mapsActivity, int iconBWidth) {
        mapsActivity.iconBWidth = iconBWidth;
        return iconBWidth;
    }

    public static void requestBikeStations(MapsActivity mapsActivity, float zoom, LatLng position) {
        mapsActivity.refreshBikeStations(zoom, position);
    }

    public static ExtendedFloatingActionButton getFabFavorite(MapsActivity mapsActivity) {
        return mapsActivity.fabFavorite;
    }

    public static ImageView getPhotoImage(MapsActivity mapsActivity) {
        return mapsActivity.photoImage;
    }

    public static int setIconBHeight(MapsActivity mapsActivity, int iconBHeight) {
        mapsActivity.iconBHeight = iconBHeight;
        return iconBHeight;
    }

    public static Task getLoadTask(MapsActivity mapsActivity) {
        return mapsActivity.loadTask;
    }

    public static void logFailure(Exception e) {
        Log.e(TAG, "onFailure: e", e);
    }

    public static void showStatus(MapsActivity mapsActivity, String message, int duration) {
        mapsActivity.showSnackbar(message, duration);
    }

    public static void requestCardRecharge(MapsActivity mapsActivity) {
        mapsActivity.startCardRecharge();
    }

    public static float setIconAAnchorX(MapsActivity mapsActivity, float iconAAnchorX) {
        mapsActivity.iconAAnchorX = iconAAnchorX;
        return iconAAnchorX;
    }

    public static Task setLoadTask(MapsActivity mapsActivity, Task loadTask) {
        mapsActivity.loadTask = loadTask;
        return loadTask;
    }

    public static FavPlace getSelectedFavPlace(MapsActivity mapsActivity) {
        return mapsActivity.selectedFavPlace;
    }

    public static f getBottomSheetBehavior(MapsActivity mapsActivity) {
        return mapsActivity.bottomSheetBehavior;
    }

    public static void requestCenterOnLastLocation(MapsActivity mapsActivity, int index, View view) {
        mapsActivity.centerOnLastLocation(index, view);
    }

    public static Task startDirectionsRequest(MapsActivity mapsActivity, ConfigCiudad city, LatLng from, LocationRole role,
                                              CancellationToken ct) {
        return mapsActivity.requestDirections(city, from, role, ct);
    }

    public static FavPlace setSelectedFavPlace(MapsActivity mapsActivity, FavPlace selectedFavPlace) {
        mapsActivity.selectedFavPlace = selectedFavPlace;
        return selectedFavPlace;
    }

    public static void showChat(MapsActivity mapsActivity, String message) {
        mapsActivity.openChat(message);
    }

    public static float setIconAAnchorY(MapsActivity mapsActivity, float iconAAnchorY) {
        mapsActivity.iconAAnchorY = iconAAnchorY;
        return iconAAnchorY;
    }

    public static LinearLayout getListLayout(MapsActivity mapsActivity) {
        return mapsActivity.listLayout;
    }

    public static void showFavPlace(MapsActivity mapsActivity, FavPlace place) {
        mapsActivity.scrollToFavPlace(place);
    }

    public static void requestMaintenanceMissions(MapsActivity mapsActivity) {
        mapsActivity.loadMaintenanceMissions();
    }

    public static float setIconBAnchorX(MapsActivity mapsActivity, float iconBAnchorX) {
        mapsActivity.iconBAnchorX = iconBAnchorX;
        return iconBAnchorX;
    }

    public static TextView getHintText(MapsActivity mapsActivity) {
        return mapsActivity.hintText;
    }

    public static RecyclerView getFavPlacesList(MapsActivity mapsActivity) {
        return mapsActivity.favPlacesList;
    }

    public static LatLng getMapCenter(MapsActivity mapsActivity) {
        return mapsActivity.mapCenter;
    }

    public static float setIconBAnchorY(MapsActivity mapsActivity, float iconBAnchorY) {
        mapsActivity.iconBAnchorY = iconBAnchorY;
        return iconBAnchorY;
    }

    public static String getSelectedRouteId(MapsActivity mapsActivity) {
        return mapsActivity.selectedRouteId;
    }

    /**
     * Without location permission, opens the country/city picker when no city is stored;
     * otherwise asks for the last known location.
     */
    private void checkLocationPermission() {
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when a permission is granted. This
        // branch runs only when neither fine nor coarse location is granted, and either one is
        // enough to go on to the last location.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0
                && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            // With no permission but a city already stored, nothing is started and the method just
            // returns.
            if (prefs.getInt("pref-current-city", -1) == -1) {
                Intent intent = new Intent(this, CountriesActivity.class);
                intent.putExtra("extra-pref-current-country-id", prefs.getInt("pref-current-country", -1));
                intent.putExtra("extra-pref-current-city-id", prefs.getInt("pref-current-city", -1));
                intent.putExtra("extra-city-location", selectedCity);
                intent.putExtra("extra-my-location", lastLocation);
                // The incoming deep link is forwarded only when both its data and scheme are
                // present.
                if (getIntent().getData() != null && getIntent().getScheme() != null) {
                    intent.setData(getIntent().getData());
                }
                // The chosen city comes back in onActivityResult under REQUEST_CITY_CODE_TUTORIAL
                // (22).
                startActivityForResult(intent, REQUEST_CITY_CODE_TUTORIAL);
            }
            return;
        }
        // getLastLocation can succeed with a null location when none is cached, so
        // onLocationReceived has to accept null. Binding the listeners to this activity drops them
        // once it stops.
        locationClient.getLastLocation().addOnSuccessListener(this, location -> onLocationReceived(location))
                .addOnFailureListener(this, e -> onLocationFailed(e));
    }

    public static boolean setCityLocked(MapsActivity mapsActivity, boolean cityLocked) {
        mapsActivity.cityLocked = cityLocked;
        return cityLocked;
    }

    public static void requestStopShowcase(MapsActivity mapsActivity, LatLng position) {
        mapsActivity.showStopShowcase(position);
    }

    public static ArrayList getBlockedItems(MapsActivity mapsActivity) {
        return mapsActivity.blockedItems;
    }

    public static ArrayList getBikeStations(MapsActivity mapsActivity) {
        return mapsActivity.bikeStations;
    }

    public static void requestRefreshState(MapsActivity mapsActivity) {
        mapsActivity.refreshState();
    }

    public static SpannableString buildStopLabel(MapsActivity mapsActivity, int index) {
        return mapsActivity.getStopLabel(index);
    }

    public static ArrayList setBlockedItems(MapsActivity mapsActivity, ArrayList blockedItems) {
        mapsActivity.blockedItems = blockedItems;
        return blockedItems;
    }

    public static ArrayList setBikeStations(MapsActivity mapsActivity, ArrayList bikeStations) {
        mapsActivity.bikeStations = bikeStations;
        return bikeStations;
    }

    public static void saveCurrentCity(ConfigCiudad city, Task task) {
        // city must be non-null. The application context is used, so the activity is not needed.
        l0.t1(UalabeeApplication.getAppContext(), city.getCityId());
    }

    public static TextView getAddressText(MapsActivity mapsActivity) {
        return mapsActivity.addressText;
    }

    public static View getOverlayView(MapsActivity mapsActivity) {
        return mapsActivity.overlayView;
    }

    public static boolean isKeyboardVisible(MapsActivity mapsActivity) {
        return mapsActivity.keyboardVisible;
    }

    public static RecyclerView getAffectedRoutesRecycler(MapsActivity mapsActivity) {
        return mapsActivity.affectedRoutesRecycler;
    }

    public static void markCityVisited(ConfigCiudad city, Task task) {
        l0.r1(UalabeeApplication.getAppContext(), true, city.getCityId());
    }

    public static TextView getTitleText(MapsActivity mapsActivity) {
        return mapsActivity.titleText;
    }

    public static void requestStartTripShowcase(MapsActivity mapsActivity) {
        mapsActivity.showStartTripShowcase();
    }

    public static boolean setKeyboardVisible(MapsActivity mapsActivity, boolean keyboardVisible) {
        mapsActivity.keyboardVisible = keyboardVisible;
        return keyboardVisible;
    }

    public static boolean isFavoriteOpen(MapsActivity mapsActivity) {
        return mapsActivity.favoriteOpen;
    }

    /**
     * A null map is ignored. The day style from R.raw is always applied, whatever the theme.
     */
    public static void applyMapStyle(GoogleMap map, Context context) {
        if (map != null) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.day_map_style));
        }
    }
}
