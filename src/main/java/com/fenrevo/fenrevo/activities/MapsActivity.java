package com.fenrevo.fenrevo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.reflect.TypeToken;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UserReport;
import com.microsoft.clarity.N4.N0;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.U4.v;
import com.microsoft.clarity.d5.l0;
import com.microsoft.clarity.f1.f;
import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends b implements OnMapReadyCallback {

    public enum MapAction {
        SHOWCASE_STOP, ALERT, OTHER, SEND_USER_REPORT, RETURN_USER_TO_DEFAULT_MAP_CENTER,
        STATELESS, CENTER_ON_ADDRESS, SHOW_USER_REPORT, REFILL_SPOTS, CENTER_IN_MY_LOCATION, SHOW_USER_REPORT_AFTER_OF_SAVE
    }

    // Reloads the screen's data when the network comes back
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no extras skip the data refresh, but the map view below is still
            // refreshed on every broadcast.
            if (intent.getExtras() != null) {
                ConnectivityManager manager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when there is no active network, which the
                // condition below checks before calling isConnected.
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                // Because && binds tighter than ||, the city-config check applies only when the
                // pending list is non-null and empty; a null pending list is enough on its own.
                // Either way a connected network is also required. Refresh order is state first,
                // then stops.
                if ((getPendingData(MapsActivity.this) == null || getPendingData(MapsActivity.this).isEmpty() && getCityConfig2(MapsActivity.this) != null) && networkInfo != null && networkInfo.isConnected()) {
                    refreshState(MapsActivity.this);
                    refreshStops(MapsActivity.this);
                }
            }
            refreshMapView2(MapsActivity.this);
        }
    }

    /**
     * Static, so the value is shared by every instance of this activity and survives recreation
     * within the same process.
     */
    public static boolean fullScreenMode;
    public static boolean cityTimerActive;
    public static String LAST_DESTINATION_PREF_KEY = "pref-last-used-destination";
    /**
     * 8000 ms, so ads rotate every 8 seconds.
     */
    public static long adRotationMillis = 8000L;
    /**
     * Static and shared across instances; entries added by one instance remain for the next.
     */
    public static ArrayList actionTypes = new ArrayList<>();
    public ImageView iconA;
    public TextView statusText;
    public String cityName;
    public LocationManager locationManager;
    public Bitmap markerBitmap;
    public View rootView;
    public ImageView iconB;
    public ProgressBar progressBar;
    public FrameLayout mapContainer;
    public View dividerView;
    public ImageView photoView;
    public RelativeLayout headerLayout;
    public ImageView cancelIcon;
    public TextView hintText;
    public EditText alertDescription;
    public ImageView btnMyLocation;
    public GoogleMap googleMap;
    public LinearLayout bottomPanelLayout;
    public ToolTipRelativeLayout reportFabTooltip;
    public N0 searchAdapter;
    public TextView titleText;
    public Handler mainHandler;
    public FavPlace selectedFavPlace;
    public SharedPreferences preferences;
    public TextView addressText;
    public LinearLayout cardBalanceLayout;
    public ProgressDialog loadingDialog;
    public String alertId;
    public FrameLayout alertsContainer;
    public View anchorView;
    public Route route;
    public View addFavRouteCard;
    public String currentAddress;
    public CountDownTimer countDownTimer;
    public SimpleDraweeView avatarImage;
    public String bikeIconUrl;
    public LatLng cityCenter;
    public int bottomPaddingDp;
    public String deviceId;
    public LatLng cameraCenter;
    public LatLng mapCenter;
    public View overlayView;
    public int extraBottomPadding;
    public LatLng destinationLatLng;
    public FrameLayout mapOverlay;
    public int iconAWidth;
    public LatLng cameraTarget;
    public Dialog dialog;
    public TextView streetText;
    public int iconAHeight;
    public Dialog reportDialog;
    public CardView cardContainer;
    public int iconBWidth;
    public CardView cardStop;
    public boolean cityLocked;
    public JSONArray routesJson;
    public TextView destinationSubtitle;
    public String selectedReportId;
    public TextView profileRedDot;
    public BroadcastReceiver connectivityReceiver;
    public TextView darkLabel;
    public Handler refreshHandler;
    public Task placeTask;
    public TextView nightLabel;
    public Handler adsHandler;
    public AlertDialog alertDialog;
    public SimpleDraweeView backgroundImage;
    public SimpleDraweeView profileImage;
    public TextView serviceText;
    public RecyclerView alertsList;
    public f sheetHelper;
    public TextView etaText;
    public View bottomSpacer;
    public TextView distanceText;
    public View shadowView;
    public ImageView arrowDownIcon;
    public LinearLayout listLayout;
    public ConstraintLayout mainLayout;
    public RelativeLayout bottomSheetRoot;
    public RecyclerView alertTypesRecycler;
    public File photoFile;
    public BottomSheetBehavior bottomSheetBehavior;
    public LottieAnimationView loadingAnimation;
    public RecyclerView affectedRoutesRecycler;
    public SharedPreferences sessionPrefs;
    public LinearLayout bottomPanel;
    public JSONArray affectedRoutesJson;
    public View headerDivider;
    public z0 placesAdapter;
    public SharedPreferences umaPreferences;
    public FrameLayout bottomSheetLayout;
    public String originLabel;
    public ExtendedFloatingActionButton addReportFab;
    public NestedScrollView scrollView;
    public String destinationName;
    public BroadcastReceiver locationChangeReceiver;
    public BottomSheetBehavior alertReportSheet;
    public AppUpdateManager appUpdateManager;
    public LinearLayout alertReportBottomSheet;
    public g0 busStopAdapter;
    public boolean hasPermission;
    public TextView priceText;
    public ExtendedFloatingActionButton myLocationFab;
    public RelativeLayout cardStopRoot;
    public ImageView cancelNavigationButton;
    public ExtendedFloatingActionButton fabRoute;
    public boolean adsLoading;
    public Dialog shareDialog;
    public RelativeLayout recommendationCard;
    public RelativeLayout activeUsersBanner;
    public String pendingStopName;
    public BadgeDrawable chatBadge;
    public ConfigCiudad cityConfig;
    public RecyclerView favPlacesList;
    public String cityTitle;
    public ExtendedFloatingActionButton addFavBtn;
    public float iconAAnchorX;
    public FrameLayout alertDetailsSheet;
    public BottomNavigationView bottomNav;
    public float iconAAnchorY;
    public AutoCompleteTextView searchInput;
    public TextView levelText;
    public SharedPreferences userPreferences;
    public float iconBAnchorX;
    public LinearLayout footerLayout;
    public String selectedRouteId;
    public float iconBAnchorY;
    public RecyclerView affectedRoutesList;
    public ImageView shareIcon;
    public v mapFragment;
    public TextView descriptionText;
    public MaterialButton confirmButton;
    public l0.G clickListener;
    public LinearLayout recommendationLayout;
    public LinearLayoutCompat recommendationDestinations;
    public l0.I cityFetchListener;
    public ImageView markerIcon;
    public SimpleDraweeView reportImage;
    public l0.H favoriteListener;
    public TextView durationLabel;
    public TextView alertsSubtitle;
    // Corners of the default map area
    public final LatLng boundsSouthWest = new LatLng(-31.531726144517155, -64.37301635742188);
    public final LatLng boundsNorthEast = new LatLng(-31.26798707870068, -63.98162841796875);
    public final ArrayList markers = new ArrayList<>();
    /**
     * The receiver is an inner class and holds a reference to this activity. It must be
     * unregistered before the activity is destroyed, or it keeps the activity alive.
     */
    public final ConnectivityReceiver networkReceiver = new ConnectivityReceiver();
    public final ArrayList polylines = new ArrayList<>();
    public boolean firstLaunch = true;
    public boolean followUser = true;
    public Location lastLocation = null;
    /**
     * LatLngBounds needs the south-west latitude to be at or below the north-east one: -31.53 is
     * below -31.27, so these corners are valid.
     */
    public LatLngBounds cityBounds = new LatLngBounds(boundsSouthWest, boundsNorthEast);
    public ArrayList pendingData = new ArrayList<>();
    public CancellationTokenSource locationCancellationSource = new CancellationTokenSource();
    public CancellationTokenSource placesCancellationSource = new CancellationTokenSource();
    /**
     * A task from a TaskCompletionSource that is never set stays incomplete, so listeners on this
     * initial value never fire until the field is replaced.
     */
    public Task locationTask = new TaskCompletionSource<>().getTask();
    public final ArrayList stopMarkers = new ArrayList<>();
    public ArrayList nearbyRoutes = null;
    public ArrayList routeList = new ArrayList<>();
    public boolean showTutorial = true;
    public final ArrayList reportMarkers = new ArrayList<>();
    public final ArrayList alertMarkers = new ArrayList<>();
    public final ArrayList routeLines = new ArrayList<>();
    public final ArrayList busMarkers = new ArrayList<>();
    public final ArrayList placeMarkers = new ArrayList<>();
    public ArrayList userReports = new ArrayList<>();
    public ConfigCiudad selectedCity = null;
    public final ArrayList favPlaces = new ArrayList<>();
    /**
     * Same as locationTask: it stays incomplete until replaced by a real city task.
     */
    public Task cityTask = new TaskCompletionSource<>().getTask();
    public ArrayList nearbyStops = new ArrayList<>();
    public final ArrayList searchResults = new ArrayList<>();
    public ArrayList alertTypes = new ArrayList<>();
    public ArrayList recentDestinations = new ArrayList<>();
    public final ArrayList affectedRoutes = new ArrayList<>();
    public boolean stopsLoaded = false;
    public boolean reportsLoaded = false;
    public long lastStopsRefresh = 0L;
    public long lastReportsRefresh = 0L;
    public boolean mapReady = false;
    public boolean isNavigating = false;
    public boolean cameraMoved = false;
    public Task updateTask = null;
    public boolean keyboardVisible = false;
    public boolean isFirstLocation = true;
    /**
     * Initialized to -1; selectedStopId holds the same initial value as a string, so compare each
     * field against its own type.
     */
    public int selectedStopIndex = -1;
    public String selectedStopId = "-1";
    public boolean isReporting = false;
    public ArrayList visibleStops = new ArrayList<>();
    public boolean isFullScreen = false;
    public boolean canShowAds = true;
    public boolean adShown = false;
    public int retryCount = 0;
    public boolean locationRequested = false;
    public boolean cityLoaded = false;
    public ArrayList cachedRoutes = null;
    /**
     * The anonymous TypeToken subclass keeps the full type at runtime so Gson can deserialize into
     * UserReport.
     */
    public final Type userReportType = new TypeToken<UserReport>() {}.getType();
    public boolean isSearching = false;
    public boolean hasCustomIcons = false;
    public boolean alertsShown = false;
    public boolean reportSent = false;
    public boolean favoritesLoaded = false;
    /**
     * Final, so it can only be assigned in the constructor; it is always true.
     */
    public final boolean showRecommendations;
    public boolean keyboardListenerSet;
    public boolean placeSelected;
    public boolean adsLoaded;
    public Float cachedDistance;
    public boolean routeShown;
    public int bottomSheetPeekDp;
    public MapAction cameraMode;

    /**
     * Field defaults are set here rather than at declaration. The bottom sheet peek height is in
     * dp, and the camera starts in STATELESS mode.
     */
    public MapsActivity() {
        showRecommendations = true;
        keyboardListenerSet = false;
        placeSelected = false;
        adsLoaded = false;
        cachedDistance = null;
        routeShown = false;
        bottomSheetPeekDp = 95;
        cameraMode = MapAction.STATELESS;
    }

    /**
     * The static accessors below return the activity's live lists and views, not copies, so
     * changes made by callers are seen by the activity.
     */
    public static ArrayList getUserReports(MapsActivity activity) {
        return activity.userReports;
    }

    public static void triggerOpenAlerts(MapsActivity activity) {
        activity.openAlerts();
    }

    public static g0 getBusStopAdapter(MapsActivity activity) {
        return activity.busStopAdapter;
    }

    public static ArrayList getRecentDestinations(MapsActivity activity) {
        return activity.recentDestinations;
    }

    /**
     * Only the status_id field of the report is read. The view argument is not used.
     */
    public static void shareOnWhatsApp(Context context, JSONObject report, ShortDynamicLink link, View view) {
        String text = context.getString(pe.treep.app.R.string.share_report_description,
                context.getString(pe.treep.app.R.string.app_name));
        try {
            // A status_id above zero switches to the validated-report text. A missing or
            // non-numeric status_id throws, is caught, and leaves the default text in place.
            if (report.getInt("status_id") > 0) {
                text = context.getString(pe.treep.app.R.string.share_validated_report_desc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The launch intent is used only to test whether WhatsApp is installed; the share goes out
        // through a separate SEND intent restricted to that package.
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
        Intent intent = new Intent();
        if (launchIntentForPackage != null) {
            intent.setAction("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.setPackage("com.whatsapp");
            intent.putExtra("android.intent.extra.TEXT", text + " " + link.getShortLink().toString());
            context.startActivity(intent);
        } else {
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(context, pe.treep.app.R.string.app_not_instaled, 0).show();
        }
    }

    public static BottomSheetBehavior getBottomSheetBehavior(MapsActivity activity) {
        return activity.bottomSheetBehavior;
    }

    public static void triggerSetSearchTextAndCenter(MapsActivity activity, String text, LatLng latLng) {
        activity.setSearchTextAndCenter(text, latLng);
    }

    /**
     * The static setters return the value they store, so a call can be used inside an expression.
     */
    public static boolean setReportsLoaded(MapsActivity activity, boolean loaded) {
        activity.reportsLoaded = loaded;
        return loaded;
    }

    public static ArrayList getPendingData(MapsActivity activity) {
        return activity.pendingData;
    }

    /**
     * Builds the dialog but does not show it; the caller must call show().
     */
    public static Dialog createSendingAlertDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(pe.treep.app.R.layout.dialog_stop_edit_report);
        dialog.setCancelable(true);
        // The window background is cleared so only the layout's own background is drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View okButton = (Button) dialog.findViewById(pe.treep.app.R.id.btnOk);
        TextView titleView = (TextView) dialog.findViewById(pe.treep.app.R.id.txtTitle);
        TextView subtitleView = (TextView) dialog.findViewById(pe.treep.app.R.id.txtSubTitle);
        subtitleView.setText(pe.treep.app.R.string.sending_alert_warning);
        // 1 is Gravity.CENTER_HORIZONTAL.
        subtitleView.setGravity(1);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The OK button only dismisses the dialog; nothing else happens on confirm.
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * The report text is always the plain description here; status_id is not consulted, unlike the
     * WhatsApp path.
     */
    public static void shareWithChooser(Context context, ShortDynamicLink link, View view) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT",
                context.getString(pe.treep.app.R.string.share_report_description,
                context.getString(pe.treep.app.R.string.app_name)) + " " + link.getShortLink().toString());
        try {
            // createChooser asks the user every time, even when only one app can handle plain
            // text. ActivityNotFoundException is caught when none can.
            context.startActivity(Intent.createChooser(intent,
                    context.getString(pe.treep.app.R.string.share_report_title)));
        } catch (ActivityNotFoundException e) {
            // The cast requires the context to be an Activity; any other context throws
            // ClassCastException here instead of showing the message.
            l0.V0(((Activity) context).findViewById(pe.treep.app.R.id.main_layout), "No tienes una app para compartir",
                    -1).setAction("Action", null).show();
        }
    }

    /**
     * Thin static wrapper so other classes can reach the instance method.
     */
    public static void triggerShareApp(MapsActivity activity) {
        activity.shareApp();
    }

    public static void triggerLoadActionTypes(MapsActivity activity) {
        activity.loadActionTypes();
    }

    public static boolean isKeyboardVisible(MapsActivity activity) {
        return activity.keyboardVisible;
    }

    public static void triggerUpdateRecommendations(MapsActivity activity, ArrayList alerts, ArrayList routes) {
        activity.updateRecommendations(alerts, routes);
    }

    public static void bindShareButtons(ImageView linkButton, String text, Context context, ImageView twitterButton,
            ImageView whatsAppButton, JSONObject report, ImageView moreButton, ShortDynamicLink link) {
        // Each button captures the same link and context; the clicked view is passed through to
        // the share helper.
        linkButton.setOnClickListener(clicked -> shareLink(link, text, context, clicked));
        twitterButton.setOnClickListener(clicked -> shareOnTwitter(context, text, link, clicked));
        whatsAppButton.setOnClickListener(clicked -> shareOnWhatsApp(context, report, link, clicked));
        moreButton.setOnClickListener(clicked -> shareWithChooser(context, link, clicked));
    }

    public static ImageView getMyLocationButton(MapsActivity activity) {
        return activity.btnMyLocation;
    }

    public static String setCurrentAddress(MapsActivity activity, String address) {
        activity.currentAddress = address;
        return address;
    }

    public static RelativeLayout getActiveUsersBanner(MapsActivity activity) {
        return activity.activeUsersBanner;
    }

    public static ToolTipRelativeLayout getReportFabTooltip(MapsActivity activity) {
        return activity.reportFabTooltip;
    }

    public static ConfigCiudad getSelectedCity(MapsActivity activity) {
        return activity.selectedCity;
    }

    public static AutoCompleteTextView getSearchInput(MapsActivity activity) {
        return activity.searchInput;
    }

    public static boolean setKeyboardVisible(MapsActivity activity, boolean visible) {
        activity.keyboardVisible = visible;
        return visible;
    }

    public static void triggerShowAcquisitionChannelDialog(MapsActivity activity, ArrayList list) {
        activity.showAcquisitionChannelDialog(list);
    }

    public static ConfigCiudad setSelectedCity(MapsActivity activity, ConfigCiudad city) {
        activity.selectedCity = city;
        return city;
    }

    public static JSONObject triggerBuildReportObject(MapsActivity activity) {
        return activity.buildReportObject();
    }

    public static boolean setStopsLoaded(MapsActivity activity, boolean loaded) {
        activity.stopsLoaded = loaded;
        return loaded;
    }

    public static TextView getLevelText(MapsActivity activity) {
        return activity.levelText;
    }

    public static Location getLastLocation(MapsActivity activity) {
        return activity.lastLocation;
    }

    public static Bitmap getMarkerBitmap(MapsActivity activity) {
        return activity.markerBitmap;
    }

    public static ArrayList getNearbyRoutes(MapsActivity activity) {
        return activity.nearbyRoutes;
    }

    public static void triggerRestoreCity(MapsActivity activity) {
        activity.restoreCity();
    }

    public static ArrayList getNearbyStops(MapsActivity activity) {
        return activity.nearbyStops;
    }

    public static File getPhotoFile(MapsActivity activity) {
        return activity.photoFile;
    }

    public static ArrayList setNearbyRoutes(MapsActivity activity, ArrayList list) {
        activity.nearbyRoutes = list;
        return list;
    }

    public static LinearLayout getCardBalanceLayout(MapsActivity activity) {
        return activity.cardBalanceLayout;
    }
}
