package com.fenrevo.fenrevo.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;
import com.fenrevo.fenrevo.objects.CardType;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.HomeAction;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.fenrevo.fenrevo.views.FeedbackButtonView;
import com.microsoft.clarity.N4.N0;
import com.microsoft.clarity.N4.r0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.l0;
import com.microsoft.clarity.f1.f;
import com.smartlook.android.core.api.Smartlook;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.treep.app.R;

/**
 * Home screen built around the map. bindViews wires its views, sheets and bottom navigation, and
 * stores the receivers and location tasks it creates in fields.
 */
public class MapsActivity extends b
        implements OnMapReadyCallback {

    /**
     * Ad rotation period in milliseconds (8000 = 8 s). It is static, so all instances share it,
     * and it is forwarded as ads-rotation-time-stop-details.
     */
    public static long adRotationMillis = 8000L;
    public ImageView reportPictureIcon;
    public TextView scoreText;
    public String selectedAddress;
    public LocationManager locationManager;
    public View userCard;
    public ImageView missionsRedDot;
    public ProgressBar progressBar;
    public FrameLayout okButton;
    public View loginCard;
    public ImageView notificationRedDot;
    public RelativeLayout progressLayout;
    public TextView endingLocationText;
    public EditText alertDescription;
    public ImageView profileRedDot;
    public LinearLayout mapAttributionContainer;
    public ToolTipRelativeLayout reportFabTooltip;
    public N0 placesAdapter;
    public TextView mapAttribution;
    public Handler uiHandler;
    public SharedPreferences defaultPreferences;
    public TextView durationLabel;
    public LinearLayout shareAppContainer;
    public ProgressDialog progressDialog;
    public FrameLayout setupRoutinesLayout;
    public View mainLayout;
    public Route selectedRoute;
    public View crosshair;
    public String unknownAddress;
    public CountDownTimer countDownTimer;
    public SimpleDraweeView profileImage;
    public LatLng originLocation;
    public LatLng destinationLocation;
    public View markerFocusMask;
    public LatLng cameraTarget;
    public FrameLayout alertDetailsSheet;
    public LatLng reportLocation;
    public Dialog dialog;
    public TextView userReportTitle;
    public int selectedPosition;
    public CardView validateButton;
    public CardView chatButtonAlert;
    public JSONArray dataArray;
    public TextView chatCount;
    public TextView userReportAddress;
    public BroadcastReceiver favRoutesReceiver;
    public TextView userReportText;
    public Task pendingTask;
    public TextView userReportAttribution;
    public SimpleDraweeView userReportPicture;
    public SimpleDraweeView userReportTypePicture;
    public TextView startMissionsButton;
    public RecyclerView affectedRoutesList;
    public f helperHint;
    public TextView validationCount;
    public View showcaseStopView;
    public TextView validateText;
    public View extendedMenuView;
    public ImageView validateImage;
    public LinearLayout badInfoButton;
    public ConstraintLayout fabsContainer;
    public RelativeLayout homeBottomSheet;
    public RecyclerView favPlacesList;
    public BottomSheetBehavior homeSheetBehavior;
    public LottieAnimationView swipeUpGesture;
    public RecyclerView favRoutesList;
    public SharedPreferences preferences;
    public LinearLayout creditButton;
    public View addFavRouteCard;
    public SharedPreferences sessionPrefs;
    public FrameLayout alertsContainer;
    public ExtendedFloatingActionButton fabRoute;
    public NestedScrollView scrollView;
    public String searchText;
    public BroadcastReceiver providersChangedReceiver;
    public BottomSheetBehavior alertReportSheet;
    public LinearLayout alertReportBottomSheet;
    public boolean showReviewDialog;
    public TextView newNotificationCount;
    public ExtendedFloatingActionButton fabMyLocation;
    public RelativeLayout mainTopLayout;
    public ImageView newMessagesIcon;
    public ExtendedFloatingActionButton searchPreviewFab;
    public RelativeLayout mapOverlay;
    public RelativeLayout alertsTopBar;
    public String userReportId;
    public BadgeDrawable chatBadge;
    public ConfigCiudad configCity;
    public RecyclerView alertTypesRecycler;
    public ExtendedFloatingActionButton clearFab;
    public FrameLayout crosshairContainer;
    public BottomNavigationView bottomNav;
    public AutoCompleteTextView alertSearchActv;
    public TextView shareAppDescription;
    public SharedPreferences umaPreferences;
    public LinearLayout affectedRoutesLoader;
    public RecyclerView affectedRoutesRecycler;
    public ImageView arrowDownIcon;
    public TextView emptyPlaceholderAffectedRoutes;
    public MaterialButton shareUserReportButton;
    public LinearLayout reportDurationButton;
    public LinearLayoutCompat activeUsersBanner;
    public l0.I reportsCallback;
    public ImageView alertPicturePreview;
    public SimpleDraweeView avatarImage;
    public l0.H routesCallback;
    public TextView takePictureText;
    public TextView levelText;
    public boolean sendPmfNotification = true;
    public CancellationTokenSource currentLocationCancellation = new CancellationTokenSource();
    public CancellationTokenSource lastLocationCancellation = new CancellationTokenSource();
    /**
     * A task from a TaskCompletionSource that is never set, so it stays pending until the end of
     * bindViews replaces it.
     */
    public Task currentLocationTask = new TaskCompletionSource<>().getTask();
    public Task lastLocationTask = new TaskCompletionSource<>().getTask();
    public final ArrayList dataSources = new ArrayList<>();
    public ArrayList searchResults = new ArrayList<>();
    public final ArrayList reportMarkers = new ArrayList<>();
    public boolean alertsLoaded = false;
    public long lastUpdateTime = 0L;
    public boolean searchMode = false;
    public boolean reportMode = false;
    public boolean routesShown = false;
    public final Type userReportType = new TypeToken<UserReport>() {}.getType();
    public boolean cameraAlreadySet = false;
    public boolean started = false;
    public boolean reportSheetOpen = false;
    public boolean searchPreviewShown = false;
    public boolean favoritesOpen = false;
    public boolean hasPermission;
    public boolean activityResumed;
    public boolean keyboardVisible;
    public Float lastHeight;
    public boolean bannerShown;
    public int bottomPaddingDp;
    public PendingAction pendingAction;

    // Reloads data when connectivity comes back and nothing has been loaded yet
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents carrying extras can trigger a reload. The connection state is refreshed
            // for every broadcast.
            if (intent.getExtras() != null) {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                // && binds tighter than ||, so this reads: alerts are null, or alerts are empty
                // while a city config exists. Either way a connected active network is also
                // required. Empty alerts with no city config never trigger a reload.
                if ((getAlerts(MapsActivity.this) == null
                        || getAlerts(MapsActivity.this).isEmpty() && getConfigCiudad(MapsActivity.this) != null)
                        && activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    loadCityData(MapsActivity.this);
                    loadAlerts(MapsActivity.this);
                }
            }
            updateConnectionState(MapsActivity.this);
        }
    }

    /**
     * Reads preferences in its first statement, so that field must be set before this runs. It
     * ends by putting both location tasks into the cancelled state.
     */
    private void bindViews() {
        // Asks once for the notification permission
        if (!preferences.contains(PermissionsRequestActivity.NOTIFICATION_REQUESTED_KEY) ||
                (preferences.contains(PermissionsRequestActivity.NOTIFICATION_REQUESTED_KEY) && !preferences.getBoolean(PermissionsRequestActivity.NOTIFICATION_REQUESTED_KEY, false))) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                // The flag is written before the request is shown, so the prompt is attempted at
                // most once even if it is cancelled. When the permission is already granted,
                // nothing is stored and the check repeats on the next bind.
                preferences.edit().putBoolean(PermissionsRequestActivity.NOTIFICATION_REQUESTED_KEY, true).apply();
                C.d(this, new l0.U() {

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }

        addFavRouteCard = findViewById(R.id.add_fav_route_card);
        favPlacesList = findViewById(R.id.fav_places_rv);
        favRoutesList = findViewById(R.id.fav_routes_rv);

        // Exactly one of the two favorite lists is shown, chosen by the remote flag. The two
        // favorite-place containers further down follow the same pattern.
        if (FirebaseRemoteConfig.getInstance().getBoolean("show_fav_routes_on_home")) {
            favRoutesList.setVisibility(View.VISIBLE);
            favPlacesList.setVisibility(View.GONE);
        } else {
            favRoutesList.setVisibility(View.GONE);
            favPlacesList.setVisibility(View.VISIBLE);
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean networkEnabled = false;
        boolean gpsEnabled = false;
        try {
            gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // hasPermission here reflects provider state. It becomes true only when both the GPS and
        // the network provider are enabled. A provider whose check threw counts as disabled.
        if (gpsEnabled && networkEnabled) {
            hasPermission = true;
        } else {
            hasPermission = false;
        }

        // The project key must be set before start(). Recording runs only when the remote flag is
        // on.
        if (FirebaseRemoteConfig.getInstance().getBoolean("session_recording_enabled")) {
            Smartlook.getInstance().getPreferences().setProjectKey(getString(R.string.smartlookKey));
            Smartlook.getInstance().start();
        }

        loadMaintenanceMissions();

        if (getIntent().getBooleanExtra("extra-show-login-invite", false)) {
            l0.o1(this, false, true);
        }

        markerFocusMask = findViewById(R.id.marker_focus_mask);
        markerFocusMask.setOnTouchListener((v, event) -> onMarkerFocusMaskTouch(v, event));

        unknownAddress = getString(R.string.unknown_address);
        showcaseStopView = findViewById(R.id.showcase_stop_view);
        fabsContainer = (ConstraintLayout) findViewById(R.id.fabs_container);
        crosshairContainer = (FrameLayout) findViewById(R.id.chrosshair_container);
        crosshair = crosshairContainer.findViewById(R.id.imageview_crosshair);
        mainTopLayout = (RelativeLayout) findViewById(R.id.main_top_layout);

        alertDetailsSheet = findViewById(R.id.alert_details_sheet);
        userReportTitle = alertDetailsSheet.findViewById(R.id.user_report_title);
        userReportAddress = alertDetailsSheet.findViewById(R.id.user_report_address);
        userReportText = alertDetailsSheet.findViewById(R.id.user_report_text);
        userReportAttribution = alertDetailsSheet.findViewById(R.id.user_report_attribution);
        userReportPicture = alertDetailsSheet.findViewById(R.id.user_report_picture);
        userReportTypePicture = alertDetailsSheet.findViewById(R.id.user_report_type_picture);
        affectedRoutesList = alertDetailsSheet.findViewById(R.id.user_report_affected_routes_rv);
        validateButton = alertDetailsSheet.findViewById(R.id.validate_button);
        chatButtonAlert = alertDetailsSheet.findViewById(R.id.chat_button_alert);
        chatCount = alertDetailsSheet.findViewById(R.id.chat_count);
        validationCount = alertDetailsSheet.findViewById(R.id.validation_count);
        validateText = validateButton.findViewById(R.id.validate_text);
        validateImage = validateButton.findViewById(R.id.validate_image);
        this.badInfoButton = alertDetailsSheet.findViewById(R.id.bad_info_button);

        shareUserReportButton = findViewById(R.id.share_user_report);
        activeUsersBanner = (LinearLayoutCompat) findViewById(R.id.nearby_users_container);

        // The nearby-users banner is hidden only when neither fine nor coarse location is granted;
        // either one keeps it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activeUsersBanner.setVisibility(View.GONE);
        }

        alertsTopBar = findViewById(R.id.alerts_top_bar);
        alertsTopBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyStopView(MapsActivity.this, 16, getListContainer(MapsActivity.this));
            }
        });


        // Ignoring the gesture inset keeps the system gesture area from enlarging the sheet's peek
        // height.
        BottomSheetBehavior.from((LinearLayout) findViewById(R.id.bottom_sheet_bike_station))
                .setGestureInsetBottomIgnored(true);

        alertReportBottomSheet = findViewById(R.id.alert_report_bottom_sheet);
        alertReportSheet = BottomSheetBehavior.from(alertReportBottomSheet);
        alertReportSheet.setGestureInsetBottomIgnored(true);

        FloatingActionButton backArrowFab = findViewById(R.id.back_arrow_fab);
        backArrowFab.setOnClickListener(v -> hideBottomSheet(v));

        View closeReportMenuFab = alertReportBottomSheet.findViewById(R.id.close_report_menu_fab);
        closeReportMenuFab.setOnClickListener(v -> {
            onSheetCloseClick(v);
        });

        FrameLayout btnTakePicture = alertReportBottomSheet.findViewById(R.id.report_button_picture);
        reportDurationButton = alertReportBottomSheet.findViewById(R.id.report_button_duration);
        alertPicturePreview = alertReportBottomSheet.findViewById(R.id.alert_picture_preview);
        takePictureText = alertReportBottomSheet.findViewById(R.id.take_picture_tv);
        reportPictureIcon = alertReportBottomSheet.findViewById(R.id.report_picture_icon);
        okButton = alertReportBottomSheet.findViewById(R.id.ok_button);
        alertDescription = alertReportBottomSheet.findViewById(R.id.et_alert_desc);
        ImageView editRoutesIcon = alertReportBottomSheet.findViewById(R.id.iv_edit_affected_routes);
        durationLabel = alertReportBottomSheet.findViewById(R.id.duration_label);
        // Together, the single-line text class without the multi-line flag and the lack of
        // horizontal scrolling let the text wrap over up to 4 lines. The keyboard shows a Done key
        // instead of Enter.
        alertDescription.setHorizontallyScrolling(false);
        alertDescription.setMaxLines(4);
        alertDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);
        alertDescription.setRawInputType(InputType.TYPE_CLASS_TEXT);

        alertDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Returning false leaves the Done action to the TextView's default handling.
                return false;
            }
        });
        editRoutesIcon.setOnClickListener(v -> onEditAffectedRoutesClick(v));
        okButton.setOnClickListener(v -> showSendingReportDialog(v));
        btnTakePicture.setOnClickListener(v -> toggleReportPhoto(v));
        reportDurationButton.setOnClickListener(v -> showDurationPicker(v));
        affectedRoutesLoader = alertReportBottomSheet.findViewById(R.id.affected_routes_loader);
        emptyPlaceholderAffectedRoutes = alertReportBottomSheet.findViewById(R.id.empty_placeholder_affected_routes);
        affectedRoutesRecycler = alertReportBottomSheet.findViewById(R.id.rv_affected_routes);
        alertTypesRecycler = alertReportBottomSheet.findViewById(R.id.rv_alert_types);


        // The experiment flag decides which FAB becomes fabRoute and hides the other. Later code
        // working on fabRoute always touches the visible one.
        FeedbackButtonView newFabContainer = findViewById(R.id.report_button);
        if (preferences.getBoolean("ex_new_report_fab", false)) {
            newFabContainer.setVisibility(View.VISIBLE);
            fabRoute = newFabContainer.findViewById(R.id.new_alert_report_fab);
            fabRoute.setVisibility(View.VISIBLE);
            findViewById(R.id.alert_report_fab).setVisibility(View.GONE);
        } else {
            fabRoute = findViewById(R.id.alert_report_fab);
            fabRoute.setVisibility(View.VISIBLE);
            newFabContainer.setVisibility(View.GONE);
        }
        // Starts collapsed to its icon.
        fabRoute.shrink();

        fabRoute.setOnClickListener(v -> {
            onReportButtonClicked(v);

        });

        dataSources.add("Transitapp");


        homeBottomSheet = findViewById(R.id.bottom_sheet_home);
        startMissionsButton = homeBottomSheet.findViewById(R.id.start_missions_button);
        if (getResources().getBoolean(R.bool.show_missions_option)) {
            startMissionsButton.setVisibility(View.VISIBLE);
        } else {
            startMissionsButton.setVisibility(View.GONE);
        }

        RecyclerView mHomewebsiteAppsRecycler = homeBottomSheet.findViewById(R.id.custom_home_actions);
        ArrayList<HomeAction> homeActions = new ArrayList<>();

        homeActions.add(new HomeAction(0, "Sitio web", "https://img.icons8.com/ios/50/application-window.png", "https://app.example/", "action-open-url"));
        homeActions.add(new HomeAction(0, "Redes", "https://img.icons8.com/ios/50/instagram-new--v1.png", "https://social.example/app", "action-open-url"));


        // Columns: 1 item gives 1, 2 give 2, 3 or more give 3. The list must hold at least one
        // action, since GridLayoutManager rejects a span count of 0.
        int numberOfItems = homeActions.size();

        int spanCount;
        if(numberOfItems == 2) {
            spanCount = 2;
        } else {
            spanCount = Math.min(numberOfItems, 3); // Ensure at most 3 items in a row
        }

        mHomewebsiteAppsRecycler.setLayoutManager(new GridLayoutManager(this, spanCount));
        mHomewebsiteAppsRecycler.setAdapter(new r0(this, homeActions, configCity));


        startMissionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMissionsRedDot(MapsActivity.this).setVisibility(View.GONE);
                getSharedPrefs(MapsActivity.this)
                        .edit()
                        .putBoolean("first-time-show-mission", false)
                        .apply();

                Bundle bundle = new Bundle();
                bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                bundle.putString("os", "android");
                if (UalabeeUser.getInstance().getLocation() != null) {
                    bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                }
                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                // Calls getCityId directly, so this click needs a loaded city config.
                bundle.putString("city_id", String.valueOf(getConfigCiudad(MapsActivity.this).getCityId()));

                l0.O0(MapsActivity.this, "missions_button_home", bundle);

                // Open MissionsActivity
                Intent intent = new Intent(MapsActivity.this, MissionsActivity.class);

                intent.putExtra("extra-config-ciudad", getConfigCiudad(MapsActivity.this));
                intent.putExtra("extra-alerts", getAlerts(MapsActivity.this));

                intent.putExtra("gps-routes-map", getGpsRoutesMap(MapsActivity.this));

                intent.putExtra("ads-array", getAdsArray(MapsActivity.this));

                intent.putExtra("ads-array", getAdsArray(MapsActivity.this));

                intent.putExtra("ads-rotation-time-stop-details", adRotationMillis);
                intent.putExtra("extra-user-reports", getUserReports(MapsActivity.this));
                startActivity(intent);
            }

        });


        shareAppContainer = homeBottomSheet.findViewById(R.id.share_app_container);
        shareAppDescription = shareAppContainer.findViewById(R.id.share_app_desc);
        LinearLayout shareAppSecondMethod = homeBottomSheet.findViewById(R.id.share_app_linear_layout);

        if (!getResources().getBoolean(R.bool.show_share_buttons)) {
            shareAppSecondMethod.setVisibility(View.GONE);
        }
        arrowDownIcon = homeBottomSheet.findViewById(R.id.chevron_image);


        arrowDownIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBottomSheet(MapsActivity.this).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });


        shareAppContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp(MapsActivity.this);
            }
        });

        this.scrollView = homeBottomSheet.findViewById(R.id.nested_scroll);

        bottomNav = findViewById(R.id.home_bottom_navigation);
        chatBadge = bottomNav.getOrCreateBadge(R.id.chat_option);

        chatBadge.setBadgeTextColor(getResources().getColor(R.color.white));
        chatBadge.setBackgroundColor(getResources().getColor(R.color.slide_red));


        this.sessionPrefs = getSharedPreferences("not_backup_preferences", Context.MODE_PRIVATE);

        if(FirebaseRemoteConfig.getInstance().getBoolean("route_badge_enabled")) {
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000. That still fits in an int before widening to
            // long. A window of about 25 days or more written as int arithmetic like this would
            // overflow.
            long week = 7 * 24 * 60 * 60 * 1000;
            // When the install time is not stored yet, the current time is used, so the badge
            // shows. On first launch the key is only written further down this method, so this
            // read always takes the default then.
            long installedAt = this.sessionPrefs.getLong("pref-key-installed-at", System.currentTimeMillis());
            long weekAfterInstall = installedAt + week;
            long currentMilis = System.currentTimeMillis();
            if (weekAfterInstall > currentMilis) {
                // "GPS" badge on the routes tab during the first week after install
                BadgeDrawable routesBadge = bottomNav.getOrCreateBadge(R.id.routes_option);
                routesBadge.setBadgeTextColor(getResources().getColor(R.color.black));
                routesBadge.setTextAppearance(R.style.BadgeTextAppearance);
                routesBadge.setBackgroundColor(getResources().getColor(R.color.realtime_feed_color));

                routesBadge.setText("GPS");
            }

        }

        mapOverlay = findViewById(R.id.notifications_and_settings_container);
        newNotificationCount = mapOverlay.findViewById(R.id.new_notification_count);
        clearFab = findViewById(R.id.clear_fab);
        ImageView configIcon = mapOverlay.findViewById(R.id.config_icon);
        this.alertsContainer = findViewById(R.id.alerts_container);
        // Shown unless the flag is stored as false; a missing key counts as true.
        if (!preferences.contains("first-time-show-chat") || (preferences.getBoolean("first-time-show-chat", true))) {
            chatBadge.setVisible(true);
        }


        notificationRedDotRoutines();

        reportFabTooltip = findViewById(R.id.report_fab_button_tooltip);
        LinearLayout commentsAndSuggestion = findViewById(R.id.comments_and_suggestions_button);
        commentsAndSuggestion.setOnClickListener(v -> onFeedbackClicked(v));

        userCard = findViewById(R.id.user_card);
        userCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSharedPrefs(MapsActivity.this)
                        .edit()
                        .putBoolean("show-routines-on-profile", false)
                        .apply();
                getProfileRedDot(MapsActivity.this).setVisibility(View.GONE);

                // Anonymous users and a missing city config both get the login prompt instead of
                // the profile.
                if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                        FirebaseAuth.getInstance().getCurrentUser().isAnonymous() ||
                        getConfigCiudad(MapsActivity.this) == null) {
                    l0.T0(MapsActivity.this);
                    return;
                }

                // If nickname is null, show a message to wait while the user is loading
                if (UalabeeUser.getInstance().getNickname() == null) {
                    Toast.makeText(MapsActivity.this,
                            getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                    return;
                }


                Intent intent = new Intent(MapsActivity.this, UserProfileActivity.class);
                intent.putExtra("extra-config-ciudad", getConfigCiudad(MapsActivity.this));
                intent.putExtra("extra-alerts", getAlerts(MapsActivity.this));

                intent.putExtra("gps-routes-map", getGpsRoutesMap(MapsActivity.this));

                intent.putExtra("ads-array", getAdsArray(MapsActivity.this));

                intent.putExtra("ads-rotation-time-stop-details", adRotationMillis);
                intent.putExtra("extra-user-reports", getUserReports(MapsActivity.this));
                // -1 is passed when no current city is stored.
                intent.putExtra("extra-pref-current-city-id", getPrefs(MapsActivity.this).getInt("pref-current-city", -1));
                intent.putExtra("extra-city-location", getCityLocation(MapsActivity.this));
                intent.putExtra("extra-my-location", getMyLocation(MapsActivity.this));
                intent.putExtra("extra-config-ciudad", getConfigCiudad(MapsActivity.this));
                intent.putExtra("extra-user-id", UalabeeUser.getInstance().getUserId());
                // getFavPlaces must return an ArrayList for this cast, and every place needs a
                // non-null location for the equals call. Places at exactly GeoPoint(0.0, 0.0) are
                // left out.
                ArrayList<FavPlace> favPlaces = (ArrayList<FavPlace>) getFavPlaces(MapsActivity.this);
                ArrayList<FavPlace> adaptedFavPlaces = new ArrayList<>();
                for (FavPlace fav : favPlaces) {
                    if(!fav.getLocation().equals(new GeoPoint(0.0, 0.0))) {
                        adaptedFavPlaces.add(fav);
                    }
                }
                intent.putExtra("extra-fav-places", adaptedFavPlaces);
                // The result returns to this activity with request code 13. The login card uses
                // the same code.
                startActivityForResult(intent, 13);
            }
        });

        loginCard = findViewById(R.id.login_card);

        loginCard.setOnClickListener(v -> {
            // Not logged in: show the login prompt
            if (FirebaseAuth.getInstance().getCurrentUser() == null ||
                    FirebaseAuth.getInstance().getCurrentUser().isAnonymous() ||
                    getConfigCiudad(MapsActivity.this) == null) {

                l0.T0(MapsActivity.this);
                return;
            }

            Intent intent = new Intent(MapsActivity.this, UserProfileActivity.class);
            intent.putExtra("extra-pref-current-city-id", getPrefs(MapsActivity.this).getInt("pref-current-city", -1));
            intent.putExtra("extra-city-location", getCityLocation(MapsActivity.this));
            intent.putExtra("extra-my-location", getMyLocation(MapsActivity.this));
            intent.putExtra("extra-config-ciudad", getConfigCiudad(MapsActivity.this));
            intent.putExtra("extra-user-id", UalabeeUser.getInstance().getUserId());

            // Filter the favorite places, excluding any with a location of (0.0, 0.0)
            ArrayList<FavPlace> favPlaces = (ArrayList<FavPlace>) getFavPlaces(MapsActivity.this);
            ArrayList<FavPlace> adaptedFavPlaces = new ArrayList<>();
            for (FavPlace fav : favPlaces) {
                if (!fav.getLocation().equals(new GeoPoint(0.0, 0.0))) {
                    adaptedFavPlaces.add(fav);
                }
            }
            intent.putExtra("extra-fav-places", adaptedFavPlaces);

            startActivityForResult(intent, 13);
        });


        homeSheetBehavior = BottomSheetBehavior.from(homeBottomSheet);
        homeSheetBehavior.setGestureInsetBottomIgnored(true);
        homeSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                View fab = getFabRoute(MapsActivity.this);
                // slideOffset runs from 0 (collapsed) to 1 (expanded). At 0.25 the report FAB and
                // the logo are at 75% scale, and the FAB and info layout at 75% opacity. The info
                // layout is lifted by a quarter of its height, and the zone layout is at 25%
                // opacity and height.
                float inverseOffset = 1.0f - slideOffset;
                fab.setAlpha(inverseOffset);
                getFabRoute(MapsActivity.this).setScaleX(inverseOffset);
                getFabRoute(MapsActivity.this).setScaleY(inverseOffset);
                getLogoView(MapsActivity.this).setScaleX(inverseOffset);
                getLogoView(MapsActivity.this).setScaleY(inverseOffset);
                getInfoLayout(MapsActivity.this).setAlpha(inverseOffset);
                getInfoLayout(MapsActivity.this).setTranslationY(getInfoLayout(MapsActivity.this).getHeight() * (-1.0f * slideOffset));
                getZoneLayout(MapsActivity.this).setAlpha(slideOffset);
                getZoneLayout(MapsActivity.this).setScaleY(slideOffset);
                getRoutePanel(MapsActivity.this).setScaleY(slideOffset);
                if(isDebugMode()) {
                    getAnchorView(MapsActivity.this).setAlpha(inverseOffset);
                }

                // The map's bottom padding grows with the slide: 1.1 times the bottom bar height
                // passed through l0.I, plus the banner height times slideOffset. At offset 0 the
                // banner adds nothing; at 1 it adds its full height. Skipped until the map exists.
                if(getGoogleMap(MapsActivity.this) != null) {
                    getGoogleMap(MapsActivity.this).setPadding(0, getInfoLayout(MapsActivity.this).getHeight(), 0,
                            (int) (((int) l0.I((float) (getBottomBarHeightDp(MapsActivity.this) * 1.1), MapsActivity.this)) +
                                    (getBannerLayout(MapsActivity.this).getHeight() * slideOffset)));
                }
                ViewGroup.MarginLayoutParams layoutParams =
                        (CoordinatorLayout.LayoutParams) getMainLayout(MapsActivity.this).getLayoutParams();
                layoutParams.setMargins(0, 0, 0,
                        (int) l0.I((float) (getBottomBarHeightDp(MapsActivity.this) * 1.13), MapsActivity.this));
                getMainLayout(MapsActivity.this).setLayoutParams(layoutParams);

                getOverlayContainer(MapsActivity.this).setPadding(0, getInfoLayout(MapsActivity.this).getHeight(), 0,
                        (int) (l0.I((float) ((getBottomBarHeightDp(MapsActivity.this) + 8) * 1.1), MapsActivity.this) + (getBannerLayout(MapsActivity.this).getHeight() * slideOffset)));
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        // Clears every pending callback and message on that handler, not only the
                        // tooltip ones.
                        if(getHandler(MapsActivity.this) != null) {
                            getHandler(MapsActivity.this).removeCallbacksAndMessages(null);
                        }

                        getTooltipLayout(MapsActivity.this).removeAllViews();
                        Bundle bundle = new Bundle();
                        if(UalabeeUser.getInstance().getLocation() != null) {
                            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }

                        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                        // Unlike the other analytics bundles, this one tolerates a missing city
                        // config and sends -1 as an int.
                        if(getConfigCiudad(MapsActivity.this) == null) {
                            bundle.putInt("city_id", -1);
                        } else {
                            bundle.putInt("city_id", getConfigCiudad(MapsActivity.this).getCityId());

                        }

                        l0.O0(MapsActivity.this, "home_bottom_sheet_expanded", bundle);

                        // The swipe-up hint's dismissal is remembered by storing
                        // pref-key-home-tooltip-dismissed before it fades.
                        if(getLottieAnimation(MapsActivity.this).getVisibility() == View.VISIBLE) {
                            getSharedPrefs(MapsActivity.this)
                                    .edit()
                                    .putBoolean("pref-key-home-tooltip-dismissed", true)
                                    .apply();
                            Animator anim = ObjectAnimator.ofFloat(getLottieAnimation(MapsActivity.this), "alpha", 100.0f, 0.0f);
                            anim.setDuration(500L);
                            anim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Set to GONE at the end, so once faded the hint takes no
                                    // space or touches.
                                    getLottieAnimation(MapsActivity.this).setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });

                            anim.start();
                        }

                        getFabRoute(MapsActivity.this).setVisibility(View.GONE);
                        // 0 is View.VISIBLE; the collapsed state passes 8, which is View.GONE.
                        setBottomButtonsVisibility(MapsActivity.this, 0);
                        break;

                    case BottomSheetBehavior.STATE_COLLAPSED:
                        getScrollView(MapsActivity.this).scrollTo(0, 0);
                        if(isDebugMode()) {
                            getAnchorView(MapsActivity.this).setAlpha(1.0f);
                        }
                        getFabRoute(MapsActivity.this).setVisibility(View.VISIBLE);
                        setBottomButtonsVisibility(MapsActivity.this, 8);

                        if (isRouteVisible(MapsActivity.this) && !getFabFavorite(MapsActivity.this).isShown()) {
                            getFabFavorite(MapsActivity.this).extend();
                            getFabFavorite(MapsActivity.this).show();
                            // Posted on a new Handler, so the removeCallbacksAndMessages call in
                            // the expanded state does not cancel this 16 s shrink.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getFabFavorite(MapsActivity.this).shrink();
                                }
                            }, 16000L);

                            getFabRoute(MapsActivity.this).setVisibility(View.GONE);
                            getFabReport(MapsActivity.this).setVisibility(View.INVISIBLE);
                        }
                        getScrollView(MapsActivity.this).scrollTo(0, 0);
                        break;

                    case BottomSheetBehavior.STATE_DRAGGING:
                        getFabRoute(MapsActivity.this).setVisibility(View.VISIBLE);
                        setBottomButtonsVisibility(MapsActivity.this, 0);
                        break;
                }
            }
        });


        LinearLayout btnInfo = findViewById(R.id.info_button);
        this.creditButton = findViewById(R.id.credit_button);
        LinearLayout btnSpot = findViewById(R.id.spot_button);
        TextView btnWatchAll = findViewById(R.id.watch_all);
        TextView btnEditFavPlaces = findViewById(R.id.edit_fav_places);
        FrameLayout configPlacesContainer = findViewById(R.id.config_places_container);
        View configPlacesContainerExperiment = findViewById(R.id.config_places_container_experiment);

        mapAttributionContainer = findViewById(R.id.map_attribution_container);
        mapAttribution = findViewById(R.id.map_attribution);

        mapAttributionContainer.setOnClickListener(v -> onMapAttributionClick(v));

        clearFab.setOnClickListener(v -> onClearBottomBarClick(v));

        // Runs after the fetch either succeeds or fails. getBoolean returns false for a key with
        // no fetched or default value. So sendPmfNotification's initial true only lasts until this
        // callback.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                MapsActivity.this.showReviewDialog = FirebaseRemoteConfig.getInstance().getBoolean("show_review_dialog");
                MapsActivity.this.sendPmfNotification = FirebaseRemoteConfig.getInstance().getBoolean("send_PMF_notification");
            }
        });


        // Reloads the favorite routes when the network is available
        favRoutesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (MapsActivity.this.isNetworkAvailable()) {
                    UalabeeUser.getInstance().loadFavRoutes(MapsActivity.this);
                }
            }
        };

        providersChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Location services have been enabled or disabled
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                    refreshMarkers(MapsActivity.this);
                }
            }
        };

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        profileImage = findViewById(R.id.ivProfilePicture);
        avatarImage = findViewById(R.id.user_card_profile_pic);
        this.levelText = findViewById(R.id.user_card_level);
        setupRoutinesLayout = findViewById(R.id.setup_routines);
        scoreText = findViewById(R.id.user_card_score);
        newMessagesIcon = findViewById(R.id.new_messages);
        FrameLayout notificationBell = mapOverlay.findViewById(R.id.notification_button);
        swipeUpGesture = findViewById(R.id.swipe_up_gesture);

        profileImage.setOnClickListener(v -> onProfilePictureClick(v));

        setupRoutinesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRoutinesRedDot(MapsActivity.this).setVisibility(View.GONE);
                getSharedPrefs(MapsActivity.this)
                        .edit()
                        .putBoolean("first-time-show-setup-routine", false)
                        .apply();
                ArrayList<FavPlace> favPlaces = (ArrayList<FavPlace>) getFavPlaces(MapsActivity.this);
                ArrayList<FavPlace> adaptedFavPlaces = new ArrayList<>();
                for (FavPlace fav : favPlaces) {
                    if(!fav.getLocation().equals(new GeoPoint(0.0, 0.0))) {
                        adaptedFavPlaces.add(fav);
                    }
                }
                Intent intent = new Intent(MapsActivity.this, RoutinesSetupActivity.class);
                intent.putExtra("extra-fav-places", adaptedFavPlaces);
                startActivity(intent);
            }
        });


        mainLayout = findViewById(R.id.main_layout);
        checkLocationEnabled();

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        btnInfo.setOnClickListener(v -> onCityInfoClick(v));

        btnSpot.setOnClickListener(v -> onSpotClick(v));

        btnWatchAll.setOnClickListener(v -> onWatchAllClick(v));

        progressBar = findViewById(R.id.progress_bar);
        progressLayout = findViewById(R.id.progress_layout);

        // Loading dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        endingLocationText = findViewById(R.id.etEndingLocation);
        ImageView searchIcon = findViewById(R.id.search_icon);

        // Accessibility services read description_location_B instead of the field's own text. The
        // alert search box below uses the same wording.
        View.AccessibilityDelegate endingLocationDelegate = new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setText(getString(R.string.description_location_B));
            }
        };

        searchIcon.setOnClickListener(v -> onSearchIconClick(v));
        endingLocationText.setOnClickListener(v -> onEndingLocationClick(v));
        endingLocationText.setAccessibilityDelegate(endingLocationDelegate);

        alertSearchActv = findViewById(R.id.alert_report_search_actv);

        alertSearchActv.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setText(getString(R.string.description_location_B));
            }
        });

        AdapterView.OnItemClickListener onItemClickListener = (adapterView, view, position, id) -> onPlaceSelected(adapterView, view, position, id);

        alertSearchActv.setOnItemClickListener(onItemClickListener);


        alertSearchActv.setOnEditorActionListener((textView, actionId, keyEvent) -> onSearchAction(textView, actionId, keyEvent));

        placesAdapter = new N0(this, this.configCity);

        btnEditFavPlaces.setOnClickListener(v -> onEditFavPlacesClick(v));

        View secondaryButton = configPlacesContainerExperiment.findViewById(R.id.edit_fav_places);
        secondaryButton.setOnClickListener(v -> onSecondaryButtonClick(v));

        View addFavoritePlaceBtn = configPlacesContainerExperiment.findViewById(R.id.add_fav_place);
        addFavoritePlaceBtn.setOnClickListener(v -> openPlacePicker(v));

        if (FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")) {
            configPlacesContainerExperiment.setVisibility(View.VISIBLE);
            configPlacesContainer.setVisibility(View.GONE);
        } else {
            configPlacesContainerExperiment.setVisibility(View.GONE);
            configPlacesContainer.setVisibility(View.VISIBLE);
        }

        // First open after install (or after the app data was cleared)
        if (!this.sessionPrefs.contains("pref-key-installed-at")) {
            Bundle bundle = new Bundle();
            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
            bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
            bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
            bundle.putString("os", "android");
            if (UalabeeUser.getInstance().getLocation() != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
            }


            l0.O0(this, "app_first_open", bundle);

            this.sessionPrefs.edit().putLong("pref-key-installed-at", System.currentTimeMillis()).apply();
        }

        // The menu hint shows only when the AI assistant is off both remotely and by the user's
        // force flag, and the hint flag is on.
        if (!FirebaseRemoteConfig.getInstance().getBoolean("ai_assistant_enabled") &&
                !UalabeeUser.getInstance().isForceAiAssistantEnabled() &&
                FirebaseRemoteConfig.getInstance().getBoolean("show_home_menu_helper_hint")) {
            updateHomeTooltip();
        }

        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                Bundle bundle = new Bundle();
                switch (menuItem.getItemId()) {

                    // 1000 is a literal id. Its case leaves the switch by break and returns false,
                    // so the item is not marked selected.
                    case 1000:
                        // Check if the user is logged in
                        if (l0.B1(MapsActivity.this)) {
                                l0.Z0(MapsActivity.this, getConfigCiudad(MapsActivity.this));
                            }
                        else {
                            l0.o1(MapsActivity.this, false, true);
                        }

                        break;

                    case R.id.chat_option:
                            // The AI assistant deep link opens only on the first tap while the
                            // hint exists. The dismissal flag is stored before opening it, so
                            // every later tap goes to openChat.
                            if (!getSharedPrefs(MapsActivity.this).contains("pref-key-ai-assistant-hint-dismissed")
                                    && getHelperHint(MapsActivity.this) != null) {

                                getSharedPrefs(MapsActivity.this)
                                        .edit()
                                        .putBoolean("pref-key-ai-assistant-hint-dismissed", true)
                                        .apply();

                                if (getTooltipLayout(MapsActivity.this) != null) {
                                    getTooltipLayout(MapsActivity.this).removeAllViews();
                                }

                                // AI assistant chat for the current city and user
                                String url = "transitapp://chat/" + getConfigCiudad(MapsActivity.this).getCityId() + "/ai_bot_" + UalabeeUser.getInstance().getUserId();

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } else {
                                openChat(MapsActivity.this, "button_chat_menu");
                            }


                        return true;

                    case R.id.market_option:
                        // The marketplace needs both the city's remote setting and the
                        // marketplace_enabled resource. Otherwise this item opens city info.
                        if(getConfigCiudad(MapsActivity.this).getConf().getMarketplaceEnabled() && getResources().getBoolean(R.bool.marketplace_enabled)) {
                            if (l0.B1(MapsActivity.this)) {
                                l0.Y0(MapsActivity.this, getConfigCiudad(MapsActivity.this));
                            } else {
                                // User is not logged in, show login prompt
                                l0.o1(MapsActivity.this, false, true);
                            }
                        } else {
                            bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                            bundle.putString("os", "android");
                            bundle.putString("from", "shortcut");

                            if(UalabeeUser.getInstance().getLocation() != null) {
                                bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                            }

                            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                            bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                            bundle.putString("city_id", String.valueOf(getConfigCiudad(MapsActivity.this).getCityId()));

                            l0.O0(MapsActivity.this, "city_info_button", bundle);

                            Intent intent = new Intent(MapsActivity.this, CityInfoActivity.class);
                            intent.putExtra("city-id", getConfigCiudad(MapsActivity.this).getCityId());
                            intent.putExtra("extra-config-ciudad", getConfigCiudad(MapsActivity.this));
                            startActivity(intent);
                        }

                        return true;

                    case R.id.mobilize_share_option: {

                        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                        bundle.putString("os", "android");
                        if(UalabeeUser.getInstance().getLocation() != null) {
                            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }
                        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                        bundle.putString("city_id", String.valueOf(getConfigCiudad(MapsActivity.this).getCityId()));

                        l0.O0(MapsActivity.this, "mobilize_share_item_click", bundle);

                        Intent intent = new Intent(MapsActivity.this, WebViewActivity.class);
                        String url = FirebaseRemoteConfig.getInstance().getString("mobilize_share_booking_url");

                        intent.putExtra("title", MapsActivity.this.getString(R.string.mobilize_share));
                        intent.putExtra("extra-config-ciudad", getConfigCiudad(MapsActivity.this));
                        intent.putExtra("url", url);
                        intent.putExtra("extra-hide-share-action", true);
                        startActivity(intent);
                        return true;
                    }

                    case R.id.recharge_option:
                        // Only the first card type is checked. The isEmpty test must stay first so
                        // get(0) is never called on an empty list. With no usable recharge URL,
                        // the city info screen opens instead.
                        if (getConfigCiudad(MapsActivity.this).getCardTypes().isEmpty() ||
                                ((CardType) getConfigCiudad(MapsActivity.this).getCardTypes().get(0)).getRechargeUrl() == null) {

                            bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                            bundle.putString("os", "android");
                            bundle.putString("from", "shortcut");
                            if(UalabeeUser.getInstance().getLocation() != null) {
                                bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                            }

                            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                            bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                            bundle.putString("city_id", String.valueOf(getConfigCiudad(MapsActivity.this).getCityId()));

                            l0.O0(MapsActivity.this, "city_info_button", bundle);

                            Intent intent = new Intent(MapsActivity.this, CityInfoActivity.class);
                            intent.putExtra("city-id", getConfigCiudad(MapsActivity.this).getCityId());
                            intent.putExtra("extra-config-ciudad", getConfigCiudad(MapsActivity.this));
                            startActivity(intent);

                        } else {
                            openRecharge(MapsActivity.this);
                        }

                        return true;

                    case R.id.routes_option:
                        openRoutes(MapsActivity.this, "bottom_bar_menu");

                        return true;

                    default:
                        break;
                }

                // Returning false leaves the tapped item unselected. Unknown ids end here too.
                return false;
            }
        });

        searchPreviewFab = findViewById(R.id.go_to_search_preview);
        searchPreviewFab.setOnClickListener(v -> onSearchPreviewClick(v));
        fabMyLocation = findViewById(R.id.center_in_my_location);

        requestLastLocation2();

        extendedMenuView = findViewById(R.id.new_bottom_bar_menu);
        LinearLayout closeMenu = mapOverlay.findViewById(R.id.hide_menu);
        ImageView boxImage = mapOverlay.findViewById(R.id.hide_menu_icon);
        notificationRedDot = mapOverlay.findViewById(R.id.notification_red_dot);
        RelativeLayout chevronContainer = homeBottomSheet.findViewById(R.id.chevron_container);
        // Every key read below must exist in chevron_config. A missing key throws JSONException,
        // which is rethrown unchecked. A colour string that Color.parseColor cannot read also
        // throws and is not caught here.
        if (FirebaseRemoteConfig.getInstance().getBoolean("ex_menu_changes")) {
            try {
                JSONObject chevronConfig = new JSONObject(FirebaseRemoteConfig.getInstance().getString("chevron_config"));

                String iconColor = chevronConfig.getString("chevron_icon_color");
                String chevronIcon = chevronConfig.getString("chevron_icon");

                int chevronIconWidth = chevronConfig.getInt("chevron_width_dp");
                int chevronIconHeight = chevronConfig.getInt("chevron_height_dp");
                int chevronMarginTopDP = chevronConfig.getInt("chevron_margin_top_dp");
                int chevronMarginPadding = chevronConfig.getInt("chevron_padding");
                int peekHeight = chevronConfig.getInt("bottomsheet_peek_height");

                // Converts dp to px by density. For example, 24 dp at density 2.75 becomes 66 px,
                // with the cast truncating any fraction.
                float density = getResources().getDisplayMetrics().density;
                arrowDownIcon.getLayoutParams().width = (int) (chevronIconWidth * density);
                arrowDownIcon.getLayoutParams().height = (int) (chevronIconHeight * density);
                arrowDownIcon.requestLayout();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chevronContainer.getLayoutParams();
                params.topMargin = (int) (chevronMarginTopDP * density);
                chevronContainer.setLayoutParams(params);

                // Any bottomPaddingDp below 300, including the field's default 0, is replaced by
                // the configured peek height.
                if(bottomPaddingDp < 300) {
                    bottomPaddingDp = peekHeight;
                }

                // Below 125 the chevron container height is derived from bottomPaddingDp - 65; for
                // example, 100 gives 35 before l0.I.
                if(bottomPaddingDp < 125) {
                    chevronContainer.getLayoutParams().height = (int) l0.I(bottomPaddingDp - 65, this);
                }

                int padInPx = (int) (chevronMarginPadding * density);
                chevronContainer.setPadding(padInPx, padInPx, padInPx, padInPx);
                chevronContainer.setBackgroundColor(getResources().getColor(R.color.white));
                arrowDownIcon.setColorFilter(Color.parseColor(iconColor));
                boxImage.setColorFilter(Color.parseColor(iconColor));

                if (!chevronIcon.equals("default")) {

                    // A missing path or an unreadable file gives a null bitmap, which falls back
                    // to the drag-handle drawable.
                    Bitmap bitmap = BitmapFactory.decodeFile(defaultPreferences.getString("chevron_icon_arrow", null));


                    if (bitmap == null) {
                        arrowDownIcon.setImageResource(R.drawable.ic_round_drag_handle);
                    } else {
                        arrowDownIcon.setImageBitmap(bitmap);

                    }

                    chevronContainer.setBackgroundColor(getResources().getColor(R.color.chevron_container_home_bottom_sheet));
                } else {
                    chevronContainer.setBackgroundColor(getResources().getColor(R.color.chevron_container_home_bottom_sheet));
                    arrowDownIcon.setColorFilter(Color.parseColor(iconColor));
                    arrowDownIcon.setImageResource(R.drawable.ic_round_drag_handle);

                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // Uses the navigation bar height as measured at this moment. Before the first layout
            // pass that height is 0, leaving only the padding part.
            homeSheetBehavior.setPeekHeight(
                    (int) (
                            findViewById(R.id.home_bottom_navigation).getHeight() +
                                    l0.I(bottomPaddingDp, this)
                    )
                    , true);

            // From here on, these locals and the notification fields point at the extended menu's
            // views. The listeners and red dot set below therefore act on that menu instead of the
            // map overlay.
            closeMenu = extendedMenuView.findViewById(R.id.hide_menu);
            configIcon = extendedMenuView.findViewById(R.id.config_icon);
            boxImage = extendedMenuView.findViewById(R.id.hide_menu_icon);
            newNotificationCount = extendedMenuView.findViewById(R.id.new_notification_count);
            notificationRedDot = extendedMenuView.findViewById(R.id.notification_red_dot);
            ImageView bellImage = extendedMenuView.findViewById(R.id.notification_img);
            notificationBell = extendedMenuView.findViewById(R.id.notification_button);
            boxImage.setImageResource(R.drawable.close_menu_arrow);
            configIcon.setColorFilter(getResources().getColor(R.color.slide_blue));
            bellImage.setColorFilter(getResources().getColor(R.color.slide_blue));

        } else {
            // Without the menu experiment, the chevron is dimmed and the map-overlay views keep
            // their listeners.
            arrowDownIcon.setAlpha(0.4f);
        }

        closeMenu.setOnClickListener(v -> onHideMenuClick(v));
        configIcon.setOnClickListener(v -> onConfigClick(v));
        notificationBell.setOnClickListener(v -> onNotificationsClick(v));
        // Same rule as the chat badge: visible unless first-time-show-notification is stored as
        // false.
        if (!preferences.contains("first-time-show-notification") || (preferences.getBoolean("first-time-show-notification", true))) {
            notificationRedDot.setVisibility(View.VISIBLE);
        }

        umaPreferences = getSharedPreferences("uma.sdk.core.shared.preferences", Context.MODE_PRIVATE);
        // Onboarding is scheduled on every bind until pref-key-first-launch is stored.
        if (!preferences.contains("pref-key-first-launch")) {
            scheduleOnboardingStep();
        }

        userReportId = getIntent().getStringExtra("extra-user-report_id");
        boolean fromRoutes = getIntent().getBooleanExtra("is_from_activity_routes", false);
        boolean showUserReport = getIntent().getBooleanExtra("extra-show-user-report", false);
        // Only launches from the routes screen act on the report extra. A non-empty id together
        // with extra-show-user-report opens that report; anything else falls back to
        // onOpenedFromRoutes. userReportId already holds the same extra from the line above.
        if (fromRoutes) {
            String reportIdExtra = getIntent().getStringExtra("extra-user-report_id");
            if (showUserReport && reportIdExtra != null && !reportIdExtra.isEmpty()) {
                userReportId = reportIdExtra;
                showUserReport();
            } else {
                onOpenedFromRoutes();
            }
        }

        // Tasks that start out cancelled
        currentLocationTask = new TaskCompletionSource<>(currentLocationCancellation.getToken()).getTask();
        currentLocationCancellation.cancel();
        lastLocationTask = new TaskCompletionSource<>(lastLocationCancellation.getToken()).getTask();
        lastLocationCancellation.cancel();
    }

    /**
     * Only clears profileRedDot; nothing here shows or hides a red dot.
     */
    private void notificationRedDotRoutines() {
        profileRedDot = null;
    }

}
