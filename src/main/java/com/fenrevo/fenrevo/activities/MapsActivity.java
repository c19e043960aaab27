package com.fenrevo.fenrevo.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.airbnb.lottie.LottieAnimationView;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.db.AppDatabase;
import com.fenrevo.fenrevo.objects.ActionType;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.AffectedRoute;
import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.BocaExpendio;
import com.fenrevo.fenrevo.objects.CardType;
import com.fenrevo.fenrevo.objects.City;
import com.fenrevo.fenrevo.objects.CityBikesStation;
import com.fenrevo.fenrevo.objects.CityData;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.ConnectionHeartbeat;
import com.fenrevo.fenrevo.objects.Country;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.GpsArrival;
import com.fenrevo.fenrevo.objects.HomeAction;
import com.fenrevo.fenrevo.objects.Leg;
import com.fenrevo.fenrevo.objects.LegPoint;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.Mission;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.Routine;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.fenrevo.fenrevo.objects.WarningLevel;
import com.fenrevo.fenrevo.receivers.AlarmManagerBroadcastReceiver;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.fenrevo.fenrevo.tasks.RoutesKt;
import com.fenrevo.fenrevo.views.FeedbackButtonView;
import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.Timestamp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hsalf.smilerating.SmileRating;
import com.airbnb.lottie.SimpleColorFilter;
import com.microsoft.clarity.L4.a;
import com.microsoft.clarity.L4.h;
import com.microsoft.clarity.M4.J1;
import com.microsoft.clarity.N4.A0;
import com.microsoft.clarity.N4.N0;
import com.microsoft.clarity.N4.W0;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.N4.i0;
import com.microsoft.clarity.N4.r0;
import com.microsoft.clarity.N4.t0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.S4.e;
import com.microsoft.clarity.U4.Q0;
import com.microsoft.clarity.U4.g;
import com.microsoft.clarity.U4.k;
import com.microsoft.clarity.U4.r;
import com.microsoft.clarity.U4.s;
import com.microsoft.clarity.U4.u;
import com.microsoft.clarity.U4.v;
import org.ocpsoft.prettytime.PrettyTime;
import com.microsoft.clarity.c5.S;
import com.microsoft.clarity.c5.m0;
import com.microsoft.clarity.c5.p0;
import com.microsoft.clarity.c5.t;
import com.microsoft.clarity.c5.x;
import com.microsoft.clarity.c5.z;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.G;
import com.microsoft.clarity.d5.l0;
import com.microsoft.clarity.e5.l;
import com.appenguin.onboarding.ToolTipView;
import com.smartlook.android.core.api.Smartlook;
import com.theartofdev.edmodo.cropper.CropImage;
import java.util.Objects;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import pe.treep.app.R;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Main map screen; also holds the static accessors that other classes use to reach its fields and
 * private methods.
 */
/**
 * Map screen that receives its map through OnMapReadyCallback. Its state is held in public fields,
 * which are also reachable through the static accessors below.
 */
/**
 * Home screen built around the map. bindViews wires its views, sheets and bottom navigation, and
 * stores the receivers and location tasks it creates in fields.
 */
/**
 * The map screen. It gets its GoogleMap through OnMapReadyCallback, and code that needs the map
 * checks googleMap for null first.
 */
/**
 * Home map screen. applyCityConfig rebuilds the bottom navigation, map bounds, badges, ads and
 * card shortcut for one city, and can run more than once per activity.
 */
/**
 * Main map screen. It shows refill spots, user reports and favourite places, and handles the
 * user's location, the city configuration and in-app update prompts.
 */
/**
 * Main map screen. Several methods return without doing anything until both cityConfig and
 * googleMap are set.
 */
/**
 * Main map screen. It wires the map, its marker and camera listeners, remote config, the messaging
 * token and the bottom sheet.
 */
/**
 * Map screen: implements OnMapReadyCallback; most lifecycle work pairs onResume setup with onPause
 * teardown.
 */
/**
 * Map screen that draws stop and heartbeat markers on the GoogleMap and opens the share, report,
 * rating and feedback flows. Its fields are public and mutable, and several methods read
 * cityConfig and googleMap assuming they were already set.
 */
@SuppressWarnings("unchecked")
public class MapsActivity extends b implements OnMapReadyCallback {

    /**
     * Static, so the value is shared by every instance of this activity and survives recreation
     * within the same process.
     */
    public static boolean fullScreenMode;
    public static String LAST_DESTINATION_PREF_KEY = "pref-last-used-destination";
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
    public BroadcastReceiver connectivityReceiver;
    public TextView darkLabel;
    public Handler refreshHandler;
    public Task placeTask;
    public TextView nightLabel;
    public Handler adsHandler;
    public SimpleDraweeView backgroundImage;
    public SimpleDraweeView profileImage;
    public TextView serviceText;
    public RecyclerView alertsList;
    public ToolTipView sheetHelper;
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
    public LottieAnimationView loadingAnimation;
    public RecyclerView affectedRoutesRecycler;
    public SharedPreferences sessionPrefs;
    public View bottomPanel;
    public JSONArray affectedRoutesJson;
    public View headerDivider;
    public z0 placesAdapter;
    public SharedPreferences umaPreferences;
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
    public float iconBAnchorY;
    public RecyclerView affectedRoutesList;
    public ImageView shareIcon;
    public v mapFragment;
    public TextView descriptionText;
    public MaterialButton confirmButton;
    public LinearLayout recommendationLayout;
    public LinearLayoutCompat recommendationDestinations;
    public l0.I cityFetchListener;
    public ImageView markerIcon;
    public SimpleDraweeView reportImage;
    public TextView durationLabel;
    public TextView alertsSubtitle;
    // Corners of the default map area
    public final LatLng boundsSouthWest = new LatLng(-31.531726144517155, -64.37301635742188);
    public final LatLng boundsNorthEast = new LatLng(-31.26798707870068, -63.98162841796875);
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
    public ArrayList nearbyRoutes = null;
    public ArrayList routeList = new ArrayList<>();
    public boolean showTutorial = true;
    public final ArrayList reportMarkers = new ArrayList<>();
    public final ArrayList alertMarkers = new ArrayList<>();
    public final ArrayList routeLines = new ArrayList<>();
    public final ArrayList busMarkers = new ArrayList<>();
    public final ArrayList placeMarkers = new ArrayList<>();
    public ConfigCiudad selectedCity = null;
    public final ArrayList searchResults = new ArrayList<>();
    public ArrayList alertTypes = new ArrayList<>();
    public ArrayList recentDestinations = new ArrayList<>();
    public boolean stopsLoaded = false;
    public boolean reportsLoaded = false;
    public long lastStopsRefresh = 0L;
    public long lastReportsRefresh = 0L;
    public boolean mapReady = false;
    public boolean isNavigating = false;
    public Task updateTask = null;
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
    public boolean locationRequested = false;
    public boolean cityLoaded = false;
    public ArrayList cachedRoutes = null;
    /**
     * The anonymous TypeToken subclass keeps the full type at runtime so Gson can deserialize into
     * UserReport.
     */
    public final Type userReportType = new TypeToken<UserReport>() {}.getType();
    public boolean isSearching = false;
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

    public View overlayView2;
    public Handler handler;
    public FrameLayout topFrame;
    public FrameLayout contentFrame;
    public LinearLayout searchView;
    public ImageView iconView;
    public BottomNavigationView bottomNavigationView;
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
                        // A missing or non-numeric coordinate leaves the link unhandled and the
                        // camera flag cleared.
                        LatLng position;
                        try {
                            position = new LatLng(Double.parseDouble(locQ[0].split(",")[0]),
                                    Double.parseDouble(locQ[0].split(",")[1]));
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            isCameraMoving = false;
                            break;
                        }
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


    private static final String TAG = "MapsActivity";
    private static final int REQUEST_CITY_CODE_TUTORIAL = 22;

    public static boolean isRunning;
    public ImageView photoImage;
    public SharedPreferences prefs;
    public String selectedStatusName;
    public String pendingQuery;
    public LatLng originLatLng;
    public LatLng cityLatLng;
    public int iconBHeight;
    public boolean hasCustomIcons;
    public Task userTask;
    public Handler uiHandler;
    public TextView infoText;
    public ToolTipView bottomSheetBehavior;
    public View routePanel;
    public LinearLayout bottomSheetLayout;
    public RelativeLayout mapOverlay;
    public RecyclerView reportRecycler;
    public View listPanel;
    public FrameLayout bottomSheetContainer;
    public RelativeLayout bannerLayout;
    public RelativeLayout infoLayout;
    public ExtendedFloatingActionButton fabFavorite;
    public ImageView logoView;
    public LinearLayoutCompat activeUsersBanner;
    /**
     * The source that made this task is thrown away at once, so the task never completes unless
     * setLoadTask swaps it for another.
     */
    public Task loadTask = new TaskCompletionSource<>().getTask();
    public boolean firstLoad = true;
    public ArrayList bikeStations = new ArrayList<>();
    public boolean isFirstStart = true;
    public boolean cameraPaddingSet = false;
    public boolean favoriteOpen = false;
    public boolean reportOpen = false;
    public boolean stopSelected = false;
    public boolean isDebugBuild;
    public boolean keyboardVisible;
    public boolean bannerShown;
    public int statusCode;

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
    public static Task<List<com.microsoft.clarity.T4.c>> loadPlaceAsync(int placeId, Context context) {
        // Only trySetResult is ever called. If the lookup throws, the exception is logged and the
        // returned task never completes, so callers get no failure callback. A null row completes
        // the task with null.
        TaskCompletionSource<List<com.microsoft.clarity.T4.c>> placeTaskCompletionSource = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppDatabase db = l0.Y(context.getApplicationContext());
                    placeTaskCompletionSource.trySetResult(db.savedPlaceDao().b(placeId));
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

    public static ToolTipView getBottomSheetBehavior(MapsActivity mapsActivity) {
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


    /**
     * Inner class, so it reaches the enclosing MapsActivity through MapsActivity.this. It cannot
     * outlive the activity without holding it.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A broadcast without extras skips the state and stop refresh.
            if (extras != null) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

                // && binds tighter than ||, so a refresh runs when pending data is null, or when
                // it is empty and a city config exists. Either way it also needs a connected
                // network. A null active network counts as offline.
                if ((getPendingData(MapsActivity.this) == null
                        || getPendingData(MapsActivity.this).isEmpty() && getCityConfig2(MapsActivity.this) != null)
                        && activeNetInfo != null && activeNetInfo.isConnected()) {
                    refreshState(MapsActivity.this);
                    refreshStops(MapsActivity.this);
                }
            }

            // This runs on every broadcast, with or without extras and whether or not the network
            // is up.
            refreshMapView2(MapsActivity.this);
        }
    }

    public static void requestLocationAndActivity(Context context) {
        // The last known location is read only when both fine and coarse location are granted. The
        // activity snapshot below is requested either way.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            Task<Location> locationTask = mFusedLocationProviderClient.getLastLocation();
            locationTask.addOnCompleteListener(new OnCompleteListener<Location>() {
                @SuppressLint("LogNotTimber")
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful()) {
                        // getLastLocation can succeed with a null result. In that case the user's
                        // stored location stays as it was.
                        if (task.getResult() != null) {
                            Location location = task.getResult();
                            UalabeeUser.getInstance().setLocation(location);
                        }
                    } else {
                        if (task.getException() != null) {
                            Log.e("MapsActivity", task.getException().toString(), task.getException());
                        } else {
                            Log.e("MapsActivity", "Exception is NULL", task.getException());
                        }
                        // getClass() here names the anonymous listener class, not MapsActivity.
                        FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + l0.k0());
                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                    }
                }
            });
        }

        /* Awareness */
        Awareness.getSnapshotClient(context).getDetectedActivity()
                .addOnCompleteListener(new OnCompleteListener<DetectedActivityResponse>() {
                    @SuppressLint("LogNotTimber")
                    @Override
                    public void onComplete(@NonNull Task<DetectedActivityResponse> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                ActivityRecognitionResult ar = task.getResult().getActivityRecognitionResult();
                                // The most probable activity is stored as its toString text, not
                                // as a type code.
                                DetectedActivity probableActivity = ar.getMostProbableActivity();
                                UalabeeUser.getInstance().setCurrentActivity(probableActivity.toString());
                                System.out.println("probableActivity = " + probableActivity);
                                System.out.println("ar.toString() = " + ar.toString());
                            }
                        } else {
                            if (task.getException() != null) {
                                Log.e("MapsActivity", task.getException().toString(), task.getException());
                            } else {
                                Log.e("MapsActivity", "Exception is NULL", task.getException());
                            }
                            FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + l0.k0());
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                        }
                    }
                });
    }

    public static SharedPreferences getPrefs(MapsActivity activity) {
        return activity.prefs;
    }

    public static void runSetupMap(MapsActivity activity) {
        activity.setupMap();
    }

    public static void runUpdateUi(MapsActivity activity) {
        activity.updateUi();
    }

    /**
     * Returns the value it was given, so a caller can set the flag and test it in one expression.
     */
    public static boolean setBusy(MapsActivity activity, boolean busy) {
        activity.isBusy = busy;
        return busy;
    }

    public static MaterialButton getConfirmButton(MapsActivity activity) {
        return activity.confirmButton;
    }

    public static void runRefreshLocation(MapsActivity activity) {
        activity.refreshLocation();
    }

    public static ArrayList getPendingMarkers(MapsActivity activity) {
        return activity.pendingMarkers;
    }

    public static void runMoveCameraTo(MapsActivity activity, Double zoom, LatLng position) {
        activity.moveCameraTo(zoom, position);
    }

    public static TextView getPriceText(MapsActivity activity) {
        return activity.priceText;
    }

    public static ExtendedFloatingActionButton getMyLocationFab(MapsActivity activity) {
        return activity.myLocationFab;
    }

    public static int getRetryCount(MapsActivity activity) {
        return activity.retryCount;
    }

    public static ArrayList getFavPlaces(MapsActivity activity) {
        return activity.favPlaces;
    }

    // Posts the user report to the backend and logs it to analytics; the task gets the server's JSON answer
    public static void sendUserReport(JSONObject object, TaskCompletionSource source) {
        try {
            // The report_location coordinates are read first. If lat or lng is missing, the task
            // fails before any request is built or sent.
            double reportLat = object.getJSONObject("report_location").getDouble("lat");
            double reportLng = object.getJSONObject("report_location").getDouble("lng");
            OkHttpClient client = new OkHttpClient();
            // HttpUrl.get throws on a malformed base plus path. The catch below turns that into a
            // failed task.
            String url = HttpUrl.get(h.g() + "userReports/sendReport").newBuilder().build().toString();
            MediaType jsonType = MediaType.parse("application/json;charset=utf-8");
            JSONObject requestJson = new JSONObject();
            JSONObject userReport = new JSONObject();
            // Fields read with get or getInt are required: a missing one throws JSONException and
            // fails the task. Fields guarded by has are copied only when present.
            userReport.put("city_id", object.getInt("city_id"));
            userReport.put("city_name", object.get("city_name"));
            userReport.put("user_nickname", object.get("user_nickname"));
            userReport.put("status_id", object.getInt("status_id"));
            userReport.put("status_name", object.get("status_name"));
            if (object.has("duration")) {
                userReport.put("duration", object.get("duration"));
            }
            userReport.put("report_text", object.get("report_text"));
            userReport.put("icon_url", object.get("icon_url"));
            userReport.put("address", object.get("address"));
            userReport.put("report_location", object.get("report_location"));
            userReport.put("affected_routes", object.get("affected_routes"));
            if (object.has("report_picture_url")) {
                userReport.put("report_picture_url", object.get("report_picture_url"));
            }
            userReport.put("report_type", object.get("report_type"));
            if (object.has("option_value")) {
                userReport.put("option_value", object.get("option_value"));
            }
            if (object.has("entity_type_id")) {
                userReport.put("entity_type_id", object.get("entity_type_id"));
            }
            if (object.has("entity_id")) {
                userReport.put("entity_id", object.get("entity_id"));
            }
            if (object.has("send_push")) {
                userReport.put("send_push", object.getBoolean("send_push"));
            }
            if (object.has("transportation_type_id")) {
                // The request sends this field as transport_type_id. The analytics bundle keeps
                // the input name transportation_type_id.
                userReport.put("transport_type_id", object.getInt("transportation_type_id"));
            }
            requestJson.put("user_report", userReport);
            RequestBody body = RequestBody.create(jsonType, requestJson.toString());
            // execute blocks until the server answers. Call this method off the main thread,
            // because Android rejects network calls there.
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(new Request.Builder().url(url).post(body)
                    .addHeader("Authorization", "Bearer " + UalabeeUser.getInstance().getFirebaseIdToken()).build()));
            // A 429 answer is swapped for the fixed text {result:429}, which org.json reads as
            // {"result":429}. Every other status, errors included, has its body parsed as JSON. A
            // body that is not JSON fails the task at the result step.
            String responseBody = response.code() == 429 ? "{result:429}" : response.body().string();
            Bundle bundle = new Bundle();
            bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
            bundle.putString("os", "android");
            if (UalabeeUser.getInstance().getLocation() != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
            }
            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
            bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
            // getString turns non-string values into text, so a numeric city_id of 12 becomes "12"
            // in the bundle.
            bundle.putString("city_id", object.getString("city_id"));
            bundle.putString("city_name", object.getString("city_name"));
            if (object.has("duration")) {
                bundle.putString("duration", object.getString("duration"));
            }
            bundle.putString("report_type", object.getString("report_type"));
            bundle.putString("address", object.getString("address"));
            bundle.putDouble("report_lat", reportLat);
            bundle.putDouble("report_lng", reportLng);
            bundle.putString("report_text", object.getString("report_text"));
            if (object.has("option_value")) {
                bundle.putString("option_value", object.getString("option_value"));
            }
            if (object.has("entity_type_id")) {
                bundle.putString("entity_type_id", object.getString("entity_type_id"));
            } else {
                // When the input has no entity_type_id, the analytics bundle uses "map". The
                // request body leaves the field out.
                bundle.putString("entity_type_id", "map");
            }
            if (object.has("entity_id")) {
                bundle.putString("entity_id", object.getString("entity_id"));
            }
            if (object.has("send_push")) {
                bundle.putString("send_push", object.getString("send_push"));
            }
            if (object.has("transportation_type_id")) {
                bundle.putString("transportation_type_id", object.getString("transportation_type_id"));
            }
            // The analytics event goes out before the response body is parsed, so it is recorded
            // even when the task later fails on an unparsable answer.
            l0.O0(UalabeeApplication.getAppContext(), "send_user_report", bundle);
            // The trySet calls do nothing if the task is already complete, so a second completion
            // does not throw.
            source.trySetResult(new JSONObject(responseBody));
        } catch (Exception e) {
            e.printStackTrace();
            source.trySetException(e);
        }
    }


    /**
     * Ad rotation period in milliseconds (8000 = 8 s). It is static, so all instances share it,
     * and it is forwarded as ads-rotation-time-stop-details.
     */
    public static long adRotationMillis = 8000L;
    public ImageView reportPictureIcon;
    public TextView scoreText;
    public String selectedAddress;
    public View userCard;
    public ImageView missionsRedDot;
    public FrameLayout okButton;
    public View loginCard;
    public ImageView notificationRedDot;
    public RelativeLayout progressLayout;
    public TextView endingLocationText;
    public ImageView profileRedDot;
    public LinearLayout mapAttributionContainer;
    public TextView mapAttribution;
    public SharedPreferences defaultPreferences;
    public LinearLayout shareAppContainer;
    public ProgressDialog progressDialog;
    public FrameLayout setupRoutinesLayout;
    public Route selectedRoute;
    public View crosshair;
    public String unknownAddress;
    public LatLng originLocation;
    public LatLng destinationLocation;
    public View markerFocusMask;
    public LatLng reportLocation;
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
    public ToolTipView helperHint;
    public TextView validationCount;
    public View showcaseStopView;
    public TextView validateText;
    public View extendedMenuView;
    public ImageView validateImage;
    public LinearLayout badInfoButton;
    public ConstraintLayout fabsContainer;
    public RelativeLayout homeBottomSheet;
    public BottomSheetBehavior homeSheetBehavior;
    public LottieAnimationView swipeUpGesture;
    public RecyclerView favRoutesList;
    public LinearLayout creditButton;
    public String searchText;
    public BroadcastReceiver providersChangedReceiver;
    public boolean showReviewDialog;
    public TextView newNotificationCount;
    public ExtendedFloatingActionButton fabMyLocation;
    public RelativeLayout mainTopLayout;
    public ImageView newMessagesIcon;
    public ExtendedFloatingActionButton searchPreviewFab;
    public RelativeLayout alertsTopBar;
    public String userReportId;
    public ConfigCiudad configCity;
    public ExtendedFloatingActionButton clearFab;
    public FrameLayout crosshairContainer;
    public AutoCompleteTextView alertSearchActv;
    public TextView shareAppDescription;
    public LinearLayout affectedRoutesLoader;
    public TextView emptyPlaceholderAffectedRoutes;
    public MaterialButton shareUserReportButton;
    public LinearLayout reportDurationButton;
    public l0.I reportsCallback;
    public ImageView alertPicturePreview;
    public l0.H routesCallback;
    public TextView takePictureText;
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
    public boolean alertsLoaded = false;
    public boolean searchMode = false;
    public boolean reportMode = false;
    public boolean routesShown = false;
    public boolean cameraAlreadySet = false;
    public boolean started = false;
    public boolean reportSheetOpen = false;
    public boolean searchPreviewShown = false;
    public boolean favoritesOpen = false;
    public boolean activityResumed;
    public Float lastHeight;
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
        avatarImage2 = findViewById(R.id.user_card_profile_pic);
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

        searchAdapter = new N0(this, this.configCity);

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


    public ExtendedFloatingActionButton fabSecondary;
    public v bottomSheetFragment;
    public TextView headerText;
    public TextView countText;
    public ImageView iconView2;
    public ImageView bannerImage;
    public TextView distanceView;
    public SimpleDraweeView avatarImage2;
    public AlertDialog alertDialog2;

    public RelativeLayout mapContainer2;
    public String cityName2;
    public String lastAddress;
    public final ArrayList gpsRoutes = new ArrayList<>();
    public boolean isAnimating = false;
    public boolean cameraMoving = false;
    public boolean pendingReload = false;

    public ArrayList affectedRoutes = new ArrayList<>();
    public l0.G favoriteListener;
    public Dialog loadingDialog2;


    public static ImageView getPhotoView(MapsActivity mapsActivity) {
        return mapsActivity.iconView;
    }

    public static void reloadMapData3(MapsActivity mapsActivity) {
        mapsActivity.showHelpDialog();
    }

    public static int setSelectedIndex(MapsActivity mapsActivity, int i) {
        mapsActivity.retryCount = i;
        return i;
    }

    public static LatLng getCameraCenter(MapsActivity mapsActivity) {
        return mapsActivity.cameraCenter;
    }

    public static CardView getFirstCard(MapsActivity mapsActivity) {
        return mapsActivity.cardContainer;
    }

    public static boolean isCameraMoving2(MapsActivity mapsActivity) {
        return mapsActivity.cameraMoving;
    }

    public static void updateStopsView(MapsActivity mapsActivity) {
        mapsActivity.refreshFavorites();
    }

    public static LatLng setCameraCenter(MapsActivity mapsActivity, LatLng latLng) {
        mapsActivity.cameraCenter = latLng;
        return latLng;
    }

    public static CardView getSecondCard(MapsActivity mapsActivity) {
        return mapsActivity.cardStop;
    }

    public static boolean setCameraMoving2(MapsActivity mapsActivity, boolean z) {
        mapsActivity.cameraMoving = z;
        return z;
    }

    public static SimpleDraweeView getRouteLogo(MapsActivity mapsActivity) {
        return mapsActivity.profileImage;
    }

    public static void applyZoom(MapsActivity mapsActivity, float f) {
        mapsActivity.updateAdsStatus(f);
    }

    public static Task uploadReportImage(String imagePath) {
        final TaskCompletionSource uploadSource = new TaskCompletionSource();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String key = l0.i0().getReference("user_reports").push().getKey();
                if (key != null) {
                    final StorageReference reference = FirebaseStorage.getInstance().getReference("maintenance/alerts").child(key + ".jpeg");
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 3;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                            // Once uploaded, resolve the task with the file's download URL
                            reference.putBytes(stream.toByteArray()).addOnCompleteListener(task ->
                                    reference.getDownloadUrl().addOnCompleteListener(urlTask ->
                                            uploadSource.trySetResult(urlTask.getResult().toString())));

                        }
                    });
                }
            }
        }).start();
        return uploadSource.getTask();
    }

    public static String getSelectedTypeName(MapsActivity mapsActivity) {
        return mapsActivity.selectedReportId;
    }

    public static TextView getStatusText3(MapsActivity mapsActivity) {
        return mapsActivity.distanceView;
    }

    public static Route getSelectedRoute(MapsActivity mapsActivity) {
        return mapsActivity.route;
    }

    public static ArrayList getMarkers(MapsActivity mapsActivity) {
        return mapsActivity.markers2;
    }

    public static FavPlace findFavPlaceByType(String str, ArrayList arrayList) {
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            FavPlace favPlace = (FavPlace) it.next();
            if (favPlace.getType() != null && favPlace.getType().equalsIgnoreCase(str)) {
                return favPlace;
            }
        }
        return null;
    }

    public static Task requestCamera(MapsActivity mapsActivity, MapAction mapAction, LatLng latLng, float f, CameraUpdate cameraUpdate) {
        return mapsActivity.moveCameraTo(mapAction, latLng, f, cameraUpdate);
    }

    public static void refreshTimer(MapsActivity mapsActivity, long j) {
        mapsActivity.showActiveUsersBanner(j);
    }

    public static SimpleDraweeView getLogoImage(MapsActivity mapsActivity) {
        return mapsActivity.avatarImage2;
    }

    public static void updateRoutes(MapsActivity mapsActivity, ArrayList arrayList, float f) {
        mapsActivity.drawStopMarkers(arrayList, f);
    }

    public static void enableButton(Button button, int i, boolean z) {
        button.setEnabled(true);
    }

    public static TextView getSubtitleText(MapsActivity mapsActivity) {
        return mapsActivity.statusText;
    }

    public static boolean setRouteSelected(MapsActivity mapsActivity, boolean z) {
        mapsActivity.adsLoading = z;
        return z;
    }

    public static Route setSelectedRoute(MapsActivity mapsActivity, Route route) {
        mapsActivity.route = route;
        return route;
    }

    public static ArrayList getStops(MapsActivity mapsActivity) {
        return mapsActivity.routeMarkers;
    }

    public static void refreshStops(MapsActivity mapsActivity) {
        mapsActivity.loadCityAlerts();
    }

    public static JSONArray getStopsArray(MapsActivity mapsActivity) {
        return mapsActivity.routesJson;
    }

    public static TextView getMessageText(MapsActivity mapsActivity) {
        return mapsActivity.levelText;
    }

    public static AlertDialog getActiveDialog(MapsActivity mapsActivity) {
        return mapsActivity.alertDialog2;
    }

    public static void dismissDialog2(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public static void shareLinkWithImage(final ImageView imageView, final String str, final Context context, final ImageView imageView2, final ImageView imageView3, final JSONObject jSONObject, final ImageView imageView4, final ShortDynamicLink shortDynamicLink) {
        bindShareButtons(imageView, str, context, imageView2, imageView3, jSONObject, imageView4, shortDynamicLink);
    }

    public static void refreshMapView2(MapsActivity mapsActivity) {
        mapsActivity.retryPendingRoute();
    }

    public static JSONArray setStopsArray(MapsActivity mapsActivity, JSONArray jSONArray) {
        mapsActivity.routesJson = jSONArray;
        return jSONArray;
    }

    public static TextView getHeaderText(MapsActivity mapsActivity) {
        return mapsActivity.headerText;
    }

    public static JSONArray getAffectedRoutesJson(MapsActivity mapsActivity) {
        return mapsActivity.affectedRoutesJson;
    }

    public static Task createRouteTask(MapsActivity mapsActivity) {
        return mapsActivity.loadAlertTypes();
    }

    public static TextView getTimeText(MapsActivity mapsActivity) {
        return mapsActivity.distanceText;
    }

    public static FrameLayout getLoadingOverlay(MapsActivity mapsActivity) {
        return mapsActivity.contentFrame;
    }

    public static JSONArray setAffectedRoutesJson(MapsActivity mapsActivity, JSONArray jSONArray) {
        mapsActivity.affectedRoutesJson = jSONArray;
        return jSONArray;
    }

    public static String getNickname2(MapsActivity mapsActivity) {
        return mapsActivity.cityName2;
    }

    public static ImageView getIconView(MapsActivity mapsActivity) {
        return mapsActivity.iconView2;
    }

    public static SharedPreferences getSharedPrefs(MapsActivity mapsActivity) {
        return mapsActivity.preferences;
    }

    public static AlertDialog setActiveDialog(MapsActivity mapsActivity, AlertDialog alertDialog) {
        mapsActivity.alertDialog2 = alertDialog;
        return alertDialog;
    }

    public static Task sendReport(final JSONObject jSONObject) {
        TaskCompletionSource source = new TaskCompletionSource();
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendUserReport(jSONObject, source);
            }
        }).start();
        return source.getTask();
    }

    public static LinearLayout getListContainer(MapsActivity mapsActivity) {
        return mapsActivity.alertReportBottomSheet;
    }

    public static boolean setReportMode(MapsActivity mapsActivity, boolean z) {
        mapsActivity.isReportMode = z;
        return z;
    }

    public static ArrayList getRoutes(MapsActivity mapsActivity) {
        return mapsActivity.favPlaceList;
    }

    public static void applyRouteDistances(MapsActivity mapsActivity, JSONArray jSONArray, float f) {
        mapsActivity.drawHeartbeatMarkers(jSONArray, f);
    }

    public static void logException(Exception exc) {
        exc.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(exc);
    }

    private void saveReport(JSONObject jSONObject) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Reports from verified staff accounts are validated right away
        if (currentUser != null && UalabeeUser.getInstance().getEmail() != null && UalabeeUser.getInstance().getEmail().split("@")[1].equals("transitly.example") && currentUser.isEmailVerified()) {
            try {
                jSONObject.put("status_id", 1);
                jSONObject.put("status_name", "validated");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sendReport(jSONObject).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                onUserReportSent(jSONObject, task);
            }
        });
    }

    public static ImageView getBannerImage(MapsActivity mapsActivity) {
        return mapsActivity.bannerImage;
    }

    public static void reloadData(MapsActivity mapsActivity) {
        mapsActivity.clearTempMarkers();
    }

    public static void addMarkers(MapsActivity mapsActivity, ArrayList arrayList, int i) {
        mapsActivity.loadListItems(arrayList, i);
    }

    public static void shareLink(ShortDynamicLink shortDynamicLink, String str, Context context, View view) {
        if (shortDynamicLink.getShortLink() != null) {
            ShareLinkContent build = new ShareLinkContent.Builder().setContentUrl(Uri.parse(shortDynamicLink.getShortLink().toString())).setShareHashtag(new ShareHashtag.Builder().setHashtag(str).build()).build();
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareDialog.show((Activity) context, build);
            } else {
                MessageDialog.show((Activity) context, build);
            }
        }
    }

    public static ArrayList getReports(MapsActivity mapsActivity) {
        return mapsActivity.gpsRoutes;
    }

    public static void showReports(MapsActivity mapsActivity, ArrayList arrayList) {
        mapsActivity.showRefillSpots(arrayList);
    }

    public static boolean setPendingReload(MapsActivity mapsActivity, boolean z) {
        mapsActivity.mapReady = z;
        return z;
    }

    public static Type getUserReportType(MapsActivity mapsActivity) {
        return mapsActivity.userReportType;
    }

    public static void shareOnTwitter(Context context, String str, ShortDynamicLink shortDynamicLink, View view) {
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage("com.twitter.android");
        Intent intent = new Intent();
        if (launchIntentForPackage != null) {
            intent.setPackage("com.twitter.android");
            intent.setAction("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", str + "\n\n" + shortDynamicLink.getShortLink().toString());
        } else {
            intent = new Intent("android.intent.action.VIEW", Uri.parse("https://twitter.com/intent/tweet?text=¡Ayúdame a validar este reporte en #" + context.getString(R.string.app_name) + "!&hashtags=Transitly&url=" + shortDynamicLink.getShortLink().toString()));
        }
        context.startActivity(intent);
    }

    public final JSONObject buildReportObject() {
        if (alertTypesRecycler.getAdapter() != null) {
            if (((W0)alertTypesRecycler.getAdapter()).b() == null) {
                Toast.makeText(this, R.string.please_select_report_type, Toast.LENGTH_SHORT).show();
                if (loadingDialog2 != null) loadingDialog2.dismiss();
                return null;
            }
            if (pendingStopName == null) {
                Toast.makeText(this, R.string.please_select_report_duration, Toast.LENGTH_SHORT).show();
                footerLayout.performClick();
                if (loadingDialog2 != null) loadingDialog2.dismiss();
                return null;
            }
        }

        if (alertDescription.getText().toString().length() >= 150) {
            Toast.makeText(this, R.string.text_too_long, Toast.LENGTH_SHORT).show();
            if (loadingDialog2 != null) loadingDialog2.dismiss();
            return null;
        }

        if (alertDescription.getText().toString().length() <= 0) {
            Toast.makeText(this, R.string.empty_text, Toast.LENGTH_SHORT).show();
            if (loadingDialog2 != null) loadingDialog2.dismiss();
            return null;
        }

        mapContainer.setEnabled(false);

        LatLng center = googleMap.getCameraPosition().target;
        ReportType selectedType = ((W0)alertTypesRecycler.getAdapter()).b();

        JSONObject report = new JSONObject();
        try {
            // Basic Info
            report.put("user_nickname", UalabeeUser.getInstance().getNickname());
            report.put("city_id", String.valueOf(cityConfig.getCityId()));
            report.put("city_name", cityConfig.getCityName());
            report.put("timestamp", FieldValue.serverTimestamp());
            report.put("status_id", 0);
            report.put("status_name", "pending");

            // Report Details
            report.put("duration", pendingStopName);
            report.put("report_text", alertDescription.getText().toString());
            report.put("report_type", selectedType.getId());
            report.put("icon_url", selectedType.getIconUrl());
            report.put("address", lastAddress);

            // Latitude/Longitude
            JSONObject loc = new JSONObject();
            loc.put("lat", center.latitude);
            loc.put("lng", center.longitude);
            report.put("report_location", loc);
        } catch (Exception e) {
            e.printStackTrace();
            if (loadingDialog2 != null) loadingDialog2.dismiss();
            return null;
        }

        // Affected routes
        if (affectedRoutes != null) {
            try {
                JSONArray affectedRoutesArray = new JSONArray();
                for (int i = 0; i < affectedRoutes.size(); i++) {
                    AffectedRoute route = (AffectedRoute)affectedRoutes.get(i);

                    JSONObject routeObject = new JSONObject();

                    routeObject.put("route_id", route.getRouteId());
                    routeObject.put("route_short_name", route.getRouteShortName());
                    routeObject.put("color", route.getRouteColor());
                    routeObject.put("trip_headsign", route.getTripHeadSign());
                    routeObject.put("direction_id", route.getDirectionId());
                    routeObject.put("shape_id", route.getShapeId());

                    affectedRoutesArray.put(routeObject);
                }

                report.put("affected_routes", affectedRoutesArray);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        return report;
    }

    public final void onPublishClick(View view) {
        showRechargeDialog();
    }

    public final void setStopMarkerIcon(Stop stop,final Marker marker, float sizeDp) {

        Uri uri = Uri.parse(stop.getTransportType().getIcon());
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(request, this);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap logoBitmap) {
                if (!dataSource.isFinished() || logoBitmap == null) return;
                Log.d("MapsActivity", "setStopMarkerIcon / stop.getTransportType().getIcon(): " + request.getSourceUri() );
                runOnUiThread(() -> {
                    try {
                        float px = l0.I(sizeDp, MapsActivity.this);
                        int pxInt = l0.o0(px, MapsActivity.this);
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(logoBitmap, pxInt, pxInt, true);

                        if (stop.getAffected()) {
                            BitmapDescriptor descriptor = l0.Z(scaledBitmap, MapsActivity.this, 2);
                            marker.setIcon(descriptor);
                        } else {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));
                        }
                        marker.setAnchor(0.5f, 0.5f);
                        marker.setVisible(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
                dataSource.close();
            }

            @Override
            protected void onFailureImpl(DataSource dataSource) {
                if (dataSource != null) dataSource.close();
            }
        }, CallerThreadExecutor.getInstance());
    }

    public final void onReportButtonClick(View view) {
        if (cityConfig == null) {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_LONG).show();
            return;
        }
        openAlerts();
    }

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
        SimpleColorFilter color1 = new SimpleColorFilter(Color.parseColor(gesturesColor));
        com.airbnb.lottie.model.KeyPath keyPath = new com.airbnb.lottie.model.KeyPath("**");
        com.airbnb.lottie.value.LottieValueCallback<android.graphics.ColorFilter> colorCallback = new com.airbnb.lottie.value.LottieValueCallback<>(color1);
        loadingAnimation.addValueCallback(keyPath, com.airbnb.lottie.LottieProperty.COLOR_FILTER, colorCallback);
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
    public boolean cameraFollowsUser = true;
    public boolean firstCameraMove = true;
    public String contentDescription;
    public LinearLayout favoritesContainer;
    public String lastBlockedRouteId;
    public final ArrayList nearbyStops = new ArrayList<>();
    public boolean isBusy2 = false;
    public ArrayList cachedResults = null;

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
                final List routes = l0.Y(MapsActivity.this).routeDao().d(String.valueOf(getCityConfig(MapsActivity.this).getCityId()));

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

            com.appenguin.onboarding.ToolTip builder = new com.appenguin.onboarding.ToolTip()
                    .withColor(getResources().getColor(R.color.pink))
                    .withContentView(tooltipView)
                    
                    .withDelay(1000)
                    .withPosition(com.appenguin.onboarding.ToolTip.Position.RIGHT)
                    .withAnimationType(com.appenguin.onboarding.ToolTip.AnimationType.FROM_TOP);

            bottomSheetBehavior = reportFabTooltip.showToolTipForView(builder, bottomNav.findViewById(R.id.chat_option));
            bottomSheetBehavior.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView mainToolTip) {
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

    /**
     * 0 while the favorites are loading for the first time; later loads count as retries.
     */
    public int retryCount = 0;
    public Dialog activeDialog;
    public ArrayList alerts = new ArrayList<>();
    public boolean firstLoad2 = true;
    public TextView dataSourceView;

    public int defaultZoom;

    public final void onSheetButtonClick(View v) {
        onSelectFavPlacesClicked();
    }

    public final void onSecondaryButtonClick(View v) {
        onSelectFavPlacesClicked();
    }

    public final void onClearSearchClick(View v) {
        // The address is cleared before the preview reopens, so the preview does not show the old
        // search.
        currentAddress = null;
        openSearchPreview(null, true, false);
    }

    public final void openPlacePicker(View v) {
        Intent i = new Intent(this, PlacePickerActivity.class);
        i.putExtra("extra-config-ciudad", cityConfig);
        i.putExtra("extra-from-places", false);
        i.putExtra("extra-place-type", "add_place_placeholder");
        try {
            // Request code 5 identifies the place picker result. A failure to start it is only
            // printed.
            startActivityForResult(i, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Deletes the stored places that are no longer in the given list
    public final void deleteRemovedFavPlaces(ArrayList list, TaskCompletionSource source) {
        try {
            if (!favPlaces.containsAll(list)) {
                for (Object item : favPlaces) {
                    FavPlace fav = (FavPlace) item;
                    if (!list.contains(fav)) {
                        l0.Y(this).savedPlaceDao().c(fav.getId());
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // The source is always completed, even after an exception, so anything waiting on its task
        // is not left blocked. trySetResult does not throw if the task was already completed.
        source.trySetResult("");
    }

    public final void showAdDialog(final AdMarker adMarker) {
        // Only the first ad whose id matches the marker gets a dialog; with no match nothing is
        // shown.
        for (int i = 0; i < adList.size(); i++) {
            Ad ad = (Ad) adList.get(i);
            if (ad.getAd_id() != adMarker.getAd_id()) continue;

            Dialog myDialog = new Dialog(this);

            myDialog.setContentView(R.layout.dialog_ad_marker);
            myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));

            SimpleDraweeView adPicture = myDialog.findViewById(R.id.ad_picture);
            DraweeController controller = Fresco.newDraweeControllerBuilder().
                    setImageRequest(ImageRequest.fromUri(ad.getBackground_picture_uri())).
                    setAutoPlayAnimations(true).build();
            adPicture.setController(controller);

            TextView adTitle = myDialog.findViewById(R.id.title);
            adTitle.setText(adMarker.getName());
            TextView adDescription = myDialog.findViewById(R.id.description);
            adDescription.setText(adMarker.getDescription());
            TextView adAddress = myDialog.findViewById(R.id.address);
            adAddress.setText(adMarker.getAddress());
            adAddress.setContentDescription(getString(R.string.address_prompt) + adMarker.getAddress());

            Button moreInfoButton = myDialog.findViewById(R.id.more_info_button);
            // Buttons for other action URIs keep the label from the layout.
            if (ad.getAction_uri().startsWith("contest:")) {
                moreInfoButton.setText(R.string.participate);
            } else if (ad.getAction_uri().startsWith("discount_coupon:")) {
                moreInfoButton.setText(R.string.redeem);
            }

            moreInfoButton.setOnClickListener(v -> onAdMarkerButtonClicked(adMarker, ad, myDialog, v));
            myDialog.show();
            break;
        }
    }

    public final void openStopDetails(final Marker marker) {
        Stop stop = (Stop) marker.getTag();
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
        // The stop coordinates are stored as strings and must parse as numbers, or this throws
        // before the details screen opens.
        analyticsBundle.putDouble("stop_lat", Double.parseDouble(stop.getStopLat()));
        analyticsBundle.putDouble("stop_lng", Double.parseDouble(stop.getStopLon()));
        analyticsBundle.putString("stop_color", stop.getTransportType().getColor());
        analyticsBundle.putString("stop_id", stop.getStopId());
        analyticsBundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        analyticsBundle.putBoolean("is_affected", stop.getAffected());
        analyticsBundle.putString("os", "android");

        // User coordinates are only added to the event when a location is known.
        if (UalabeeUser.getInstance().getLocation() != null) {
            analyticsBundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            analyticsBundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        analyticsBundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        analyticsBundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        
        l0.O0(this, "stop_marker_click", analyticsBundle);

        Intent i = new Intent(this, StopDetailsActivity.class);
        i.putExtra("extra-stop", stop);
        i.putExtra("extra-color", stop.getTransportType().getColor());
        i.putExtra("extra-config-ciudad", cityConfig);
        i.putExtra("ads-array", adsArray);
        i.putExtra("ads-rotation-time-stop-details", adRotationMillis);
        // Opens stop details with request code 26. The ads and rotation time are passed so that
        // screen can rotate the same ads.
        startActivityForResult(i, 26);
    }

    // Scrolls the shortcut list to the given place and marks it for animation
    public final void scrollToFavPlace(FavPlace place) {
        boolean isHomeOrWork = place.getType() != null
                && (place.getType().equals("home") || place.getType().equals("work"));
        for (Object item : favPlaces) {
            FavPlace fav = (FavPlace) item;
            if (isHomeOrWork) {
                if (fav.getType().equals(place.getType())) {
                    ((LinearLayoutManager) favPlacesList.getLayoutManager()).scrollToPositionWithOffset(favPlaces.indexOf(fav), 200);
                    fav.setAnimate(true);
                    busStopAdapter.notifyDataSetChanged();
                    return;
                }
                continue;
            }
            if (fav.getId().equals(place.getId())) {
                ((LinearLayoutManager) favPlacesList.getLayoutManager()).scrollToPositionWithOffset(favPlaces.indexOf(fav), 200);
                fav.setAnimate(true);
                busStopAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public final void loadMapData() {

        // Without a map, one is requested asynchronously and the method returns early. The
        // handleIntent step at the end is then skipped until a call that finds the map set.
        if (googleMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);

            mapFragment.getMapAsync(this);
            return;
        } else {

            if (reportTypes.isEmpty()) {
                loadAlertTypes();
            }

            googleMap.setTrafficEnabled(
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(
                                    getString(R.string.pref_key_traffic),
                                    false));

            dataSources.clear();
            dataSources.add("Ualabee");
            dataSourceView.setText(
                    getString(R.string.data_source)
            );
            moveCameraTo(MapAction.RETURN_USER_TO_DEFAULT_MAP_CENTER, mapCenter, defaultZoom, null);

            //Obtener localización inicial y centrar en mapa
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // The last location is read only when both fine and coarse location are granted;
            // otherwise the camera stays on the default center.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful()) {
                            // getLastLocation can succeed with a null result when no fix is
                            // cached; nothing is moved in that case.
                            if (task.getResult() != null) {
                                LatLng center = new LatLng(task.getResult().getLatitude(), task.getResult().getLongitude());

                                fetchCityTask(MapsActivity.this, getCityConfig2(MapsActivity.this), center, LocationRole.FROM, null);

                                // The camera only jumps to the user when no type is selected, so a
                                // selection the user already made is not overridden.
                                if (getSelectedTypeName(MapsActivity.this) == null) {
                                    UalabeeUser.getInstance().setLocation(task.getResult());
                                    requestCamera(MapsActivity.this, MapAction.CENTER_IN_MY_LOCATION, null, 0.0F, null);
                                }

                                getSubtitleText(MapsActivity.this).requestFocus();
                            }
                        } else {
                            Log.e("MapsActivity", task.getException().toString(), task.getException());
                            FirebaseCrashlytics.getInstance().log("E/" + getClass().getName()
                                    + "MapsActivity.onComplete:Line: " + l0.k0());
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                        }
                    }
                });
            }
        }

        // firstLoad2 makes handleIntent run only once, on the first call that gets past the map
        // check.
        if (firstLoad2) {
            firstLoad2 = false;
            handleIntent();
        }
    }

    public final void loadActionTypes() {
        // The list is replaced with an empty one before the fetch, so readers see no action types
        // until cacheActionTypes runs.
        actionTypes = new ArrayList<>();
        l0.h0().collection("/global/maintenance/action_types").get().
                addOnCompleteListener(task -> cacheActionTypes(task));
    }

    public final void retryPendingRoute() {
        // The pending alert is only fetched again while there is no map or no loaded alerts, and
        // only if an alert id is set.
        if (googleMap == null || alerts.isEmpty()) {
            String alertId = this.alertId;
            if (alertId != null) {
                fetchAlert(alertId);
            }
        }
    }

    public final void handleIntentAction() {

        ConfigCiudad ciudad = C.c(this);
        // Without a city config, no intent action is handled.
        if (ciudad == null) {
            return;
        }

        String destination = C.Companion.Y(this, getIntent(), ciudad);
        // Destinations other than the two listed are ignored.
        switch (destination) {
            case "show_app_review":
                showRatingDialog();
                break;
            case "show_nps_survey":
                showNpsSurvey();
                break;

        }
    }

    public final void onSavedPlacesSnapshot(ArrayList tasks, QuerySnapshot queryDocSnapshots, FirebaseFirestoreException e) {

        // Every snapshot call appends one task to tasks, also on failure, where the task carries
        // the exception.
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource<>();
        tasks.add(taskCompletionSource.getTask());

        if (e != null) {
            Log.w("MapsActivity", "Listen failed.", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            taskCompletionSource.setException(e);
            return;
        }

        // Saved places are removed before the snapshot's documents are added again, so repeated
        // snapshots do not duplicate them.
        Iterator iterator = favPlaceList.iterator();
        while (iterator.hasNext()) {
            FavPlace fav = (FavPlace) iterator.next();
            if (fav.getType().equals("saved_place")) iterator.remove();
        }

        Iterator iterator2 = favPlaces.iterator();
        while (iterator2.hasNext()) {
            FavPlace fav = (FavPlace) iterator2.next();
            if (fav.getType().equals("saved_place")) iterator2.remove();
        }

        for (DocumentSnapshot doc : queryDocSnapshots) {
            FavPlace fav = new FavPlace(doc);
            favPlaceList.add(fav);
        }

        taskCompletionSource.setResult("Ok");

        // The lists are only loaded from here while the map is not ready.
        if(!mapReady) {
            loadListItems(favPlaceList, retryCount);
        }
    }

    public final void onHomeWorkPlacesSnapshot(ArrayList tasks, QuerySnapshot queryDocSnapshots, FirebaseFirestoreException e) {

        TaskCompletionSource taskCompletionSource = new TaskCompletionSource<>();
        tasks.add(taskCompletionSource.getTask());

        if (e != null) {
            Log.w("MapsActivity", "Listen failed.", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            taskCompletionSource.setException(e);
            return;
        }

        // Home and work entries are removed first so that each snapshot replaces them instead of
        // adding duplicates.
        Iterator iterator = favPlaceList.iterator();
        while (iterator.hasNext()) {
            FavPlace fav = (FavPlace) iterator.next();
            if (fav.getType().equals("home") || fav.getType().equals("work"))
                iterator.remove();
        }

        Iterator iterator2 = favPlaces.iterator();
        // The add-place placeholder is also removed here because it is appended again below;
        // without this each snapshot would add another one.
        while (iterator2.hasNext()) {
            FavPlace fav = (FavPlace) iterator2.next();
            if (fav.getType().equals("home") || fav.getType().equals("work") || fav.getType().equals("add_place_placeholder"))
                iterator2.remove();
        }

        for (DocumentSnapshot doc : queryDocSnapshots) {
            FavPlace fav = new FavPlace(doc);
            favPlaceList.add(fav);
        }

        // A missing home or work entry is shown as a placeholder with an empty id, location (0, 0)
        // and -1. The other checks treat (0, 0) as unset.
        FavPlace homAdapterItem = findFavPlaceInList("home", favPlaceList);
        if (homAdapterItem == null) {
            FavPlace adapterItem = new FavPlace(
                    "",
                    getString(R.string.home),
                    new GeoPoint(0, 0),
                    -1,
                    "home",
                    null);
            favPlaces.add(adapterItem);
        } else if (!homAdapterItem.getLocation().equals(new GeoPoint(0, 0)) && retryCount == 0) {
            preferences.edit().putBoolean("first-time-show-shortcuts-places", false).apply();
        }

        FavPlace workAdapterItem = findFavPlaceInList("work", favPlaceList);
        if (workAdapterItem == null) {
            FavPlace adapterItem = new FavPlace(
                    "",
                    getString(R.string.work),
                    new GeoPoint(0, 0),
                    -1,
                    "work",
                    null); //type: work
            favPlaces.add(adapterItem);
        } else if (!workAdapterItem.getLocation().equals(new GeoPoint(0, 0)) && retryCount == 0) {
            preferences.edit().putBoolean("first-time-show-shortcuts-places", false).apply();
        }

        // The copy is taken before the add-place placeholder is appended, so the stop shortcut
        // adapter never gets that placeholder.
        ArrayList stopsFavPlacesListForAdapter = (ArrayList) favPlaces.clone();

        // The add-place placeholder is only shown when the favorite menu redesign flag is off.
        if (!FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")) {
            FavPlace adapterItem = new FavPlace(
                    "",
                    "add_place_placeholder",
                    new GeoPoint(0, 0),
                    -1,
                    "add_place_placeholder",
                    null);
            favPlaces.add(adapterItem);
        }

        // Adapters are sorted and refreshed only on the first load (retryCount 0); on later loads
        // refreshFavorites rebuilds them.
        if (retryCount == 0) {
            Collections.sort(favPlaces);
            placesAdapter.notifyDataSetChanged();
            Collections.sort(stopsFavPlacesListForAdapter);
            busStopAdapter.x(stopsFavPlacesListForAdapter);
        }

        taskCompletionSource.setResult("Ok");

        if(!mapReady) {
            loadListItems(favPlaceList, retryCount);
        }
    }

    public final void refreshFavorites() {
        // Only runs after the first load. On the first load onHomeWorkPlacesSnapshot adds the home
        // and work placeholders itself.
        if (retryCount > 0) {

            // Handling home place
            FavPlace homeItem = findFavPlaceByType("home");
            if (homeItem == null) {
                FavPlace adapterItem = new FavPlace(
                        "",
                        getString(R.string.home),
                        new GeoPoint(0, 0),
                        -1,
                        "home",
                        null);
                favPlaces.add(adapterItem);
            } else {
                if (!homeItem.getLocation().equals(new GeoPoint(0, 0))) {
                    preferences.edit().putBoolean("first-time-show-shortcuts-places", false).apply();
                }
            }

            // Handling work place
            FavPlace workItem = findFavPlaceByType("work");
            if (workItem == null) {
                FavPlace adapterItem = new FavPlace(
                        "",
                        getString(R.string.work),
                        new GeoPoint(0, 0),
                        -1,
                        "work",
                        null);
                favPlaces.add(adapterItem);
            } else {
                if (!workItem.getLocation().equals(new GeoPoint(0, 0))) {
                    preferences.edit().putBoolean("first-time-show-shortcuts-places",false).apply();
                }
            }
            // Copied before the add-place placeholder is added, as in onHomeWorkPlacesSnapshot, so
            // the stop shortcut list never shows it.
            ArrayList stopsFavPlacesListForAdapter = (ArrayList) favPlaces.clone();
            Collections.sort(stopsFavPlacesListForAdapter);
            busStopAdapter.x(stopsFavPlacesListForAdapter);

            if (!FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")) {
                FavPlace adapterItem = new FavPlace(
                        "",
                        "add_place_placeholder",
                        new GeoPoint(0, 0),
                        -1,
                        "add_place_placeholder",
                        null);
                favPlaces.add(adapterItem);
            }

            Collections.sort(favPlaces);
            placesAdapter.notifyDataSetChanged();
        }


        loadFavoritePlaces();

        UalabeeUser.getInstance().setFavPlaces(favPlaces);
    }

    public Dialog rateDialog;
    public Handler handler2;
    public BottomSheetBehavior interestPointSheetBehavior;
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();
    public final ArrayList<Marker> adMarkers = new ArrayList<>();
    public boolean updateMap = false;


    /**
     * Pass reload = true to skip fetching the city document, loading ads and starting the bike
     * timer; the menu, map and marker steps run in both cases.
     */
    public final void applyCityConfig(ConfigCiudad city, boolean reload) {

        // Both handlers are cleared before the null check, so even a null city cancels pending
        // posted work.
        handler2.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        if (city == null) {
            return;
        }
        // Runs before any menu or map setup in this call.
        CityData.getInstance().initialize(city);

        if (FirebaseRemoteConfig.getInstance().getBoolean("show_fav_routes_on_home")) {
            loadFavoriteRoutes();
        }



        BottomNavigationView bottomNav = findViewById(R.id.home_bottom_navigation);
        if (!getResources().getBoolean(R.bool.mobilize_share_enabled)) {
            bottomNav.getMenu().removeItem(R.id.mobilize_share_option);
            if (getResources().getBoolean(R.bool.enable_ticket_rewards)) {
                Menu menu = bottomNav.getMenu();
                // BottomNavigationView accepts at most five items and throws when a sixth is
                // added, so the extra rewards item is only added while there is room.
                if (menu.size() < 5) {
                    MenuItem item = menu.add(Menu.NONE, 1000, Menu.NONE, R.string.ticket_rewards_label);
                    item.setIcon(R.drawable.confirmation_number_24dp).setCheckable(true);
                }
            }
        }
        if (!getResources().getBoolean(R.bool.community_chat_enabled)) {
            bottomNav.getMenu().removeItem(R.id.chat_option);
        }
        MenuItem rechargeItem = bottomNav.getMenu().findItem(R.id.recharge_option);
        MenuItem marketItem = bottomNav.getMenu().findItem(R.id.market_option);

        // The market tab needs both the city's remote flag and the build resource; otherwise the
        // recharge tab is shown and the market tab hidden.
        if (city.getConf().getMarketplaceEnabled() && getResources().getBoolean(R.bool.marketplace_enabled)) {
            rechargeItem.setVisible(false);
            marketItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_store_24px));
            marketItem.setTitle(R.string.home_shortcut_title_market);
        } else {
            rechargeItem.setVisible(true);
            marketItem.setVisible(false);
        }
        // Only the first card type decides the recharge tab; with no card types, or no recharge
        // URL, it becomes a city info tab.
        if (!city.getCardTypes().isEmpty()) {
            if (city.getCardTypes().get(0).getRechargeUrl() != null) {
                rechargeItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_money_24px));
                rechargeItem.setTitle(R.string.recharge_text);
            } else {
                rechargeItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_info_24px));
                rechargeItem.setTitle(R.string.city_info);
            }
        } else {
            rechargeItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_info_24px));
            rechargeItem.setTitle(R.string.city_info);
        }

        Menu menu = bottomNavigationView.getMenu();

        l0.U();

        MenuItem menuItem = menu.findItem(R.id.routes_option);
        try {
            // Picks "name_<language>" for the device language (for example "name_es"), else
            // "name". Malformed JSON, or a missing "name" with no localized key, throws and ends
            // this call with a RuntimeException.
            JSONObject config = new JSONObject(FirebaseRemoteConfig.getInstance().getString("bottom_navigation_lines_botton_text"));
            String languageKey = "name_" + Locale.getDefault().getLanguage();
            if (config.has(languageKey)) {
                menuItem.setTitle(config.getString(languageKey));
            } else {
                menuItem.setTitle(config.getString("name"));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // A text size of -1 keeps the default styling. Any other value also requires valid color
        // strings, since Color.parseColor throws on bad input.
        if (FirebaseRemoteConfig.getInstance().getLong("bottom_navigation_text_size") != -1) {
            bottomNavigationView.setItemIconTintList(ColorStateList.valueOf(Color.parseColor(FirebaseRemoteConfig.getInstance().getString("bottom_navigation_icon_color"))));
            bottomNavigationView.setItemIconSize((int) l0.I(FirebaseRemoteConfig.getInstance().getLong("bottom_navigation_icon_size"), this));
            bottomNavigationView.setItemTextColor(ColorStateList.valueOf(Color.parseColor(FirebaseRemoteConfig.getInstance().getString("bottom_navigation_view_text_color"))));
            // Each title is replaced by a span covering its full length, so the size applies to
            // every item, including one added above.
            for (int i = 0; i < menu.size(); i++) {
                SpannableString spannableString = new SpannableString(menu.getItem(i).getTitle());
                spannableString.setSpan(new com.microsoft.clarity.b5.a(l0.I(FirebaseRemoteConfig.getInstance().getLong("bottom_navigation_text_size"), this)), 0, spannableString.length(), 0);
                menu.getItem(i).setTitle(spannableString);
            }

        }
        UalabeeUser.getInstance().setUserProperty(this, "ex_bottom_navigation_group", FirebaseRemoteConfig.getInstance().getString("ex_bottom_navigation_group"));
        sendReferralInvite();

        // store config locally
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(city);
        // The whole ConfigCiudad is stored as Gson JSON; anything reading this key must parse the
        // same shape.
        editor.putString("last-city-config-v1", json);
        editor.apply();
        ((TextView) findViewById(R.id.recommended_routes_title)).setText(getString(R.string.news_in, city.getCityName()));
        UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "current_city", city.getCityName());
        UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "current_city_id", String.valueOf(city.getCityId()));
        if (city.getCountry()!=null) {
            UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "country_id", String.valueOf(city.getCountry().getId()));
            UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "country_name", city.getCountry().getName());
        }

        // Read before the overwrite below, so lastCityId holds the previous city (1 if none was
        // stored). A city with id 8 is never saved as current.
        int lastCityId = prefs.getInt("pref-current-city", 1);
        if (city.getCityId() != 8) {
            prefs.edit()
                    .putInt("pref-current-city", city.getCityId())
                    .apply();
        }

        // Both calls receive the previous city id, not the new one.
        Tasks.whenAllComplete(l0.y1(this, lastCityId)).addOnCompleteListener(task4 -> {
            saveCurrentCity(city, task4);
        });
        l0.r1(this, false, lastCityId).addOnCompleteListener(task4 -> {
            markCityVisited(city, task4);
        });

        LatLng northEast = new LatLng(city.getMapConf().getMapNortheastLat(), city.getMapConf().getMapNortheastLng());
        LatLng southWest = new LatLng(city.getMapConf().getMapSouthwestLat(), city.getMapConf().getMapSouthwestLng());
        System.out.println("southwest = " + southWest);
        System.out.println("northeast = " + northEast);
        // LatLngBounds throws when the southwest latitude is greater than the northeast latitude.
        // The retry swaps the corners for configs that store them inverted; if both fail, the
        // earlier mapBounds stays.
        try {
            mapBounds = new LatLngBounds(
                    southWest, northEast);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                mapBounds = new LatLngBounds(northEast, southWest);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        defaultZoom = city.getMapConf().getMapZoomLevel();
        mapCenter = new LatLng(city.getMapConf().getMapCenterLat(), city.getMapConf().getMapCenterLng());

        searchAdapter.l(city);

        // The first call asks for the map asynchronously, with this activity as the callback;
        // later calls reuse the existing map and reload its data directly.
        if (firstLoad) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            firstLoad = false;
        } else {
            this.loadMapData();
        }
        // The city document is fetched only on a non-reload call.
        if (!reload) {
            l0.h0().document("cities/" + city.getCityId()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task3) {
                    if (!task3.isSuccessful()) {
                        Log.e("MapsActivity", task3.getException().toString(), task3.getException());
                        FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + l0.k0());
                        FirebaseCrashlytics.getInstance().recordException(task3.getException());
                    } else {
                        if (task3.getResult() != null) {
                            boolean acquisitionSurveyEnabled = task3.getResult().contains("acquisition_survey_enabled") && task3.getResult().getBoolean("acquisition_survey_enabled");
                            ArrayList acquisitionChannels = new ArrayList();
                            if (task3.getResult().contains("acquisition_channels")) {
                                acquisitionChannels = (ArrayList) task3.getResult().get("acquisition_channels");
                            }
                            // The survey opens only when it is enabled, has at least one channel,
                            // the showcase was already shown, and no answer time is stored (-1
                            // means never answered).
                            if (acquisitionSurveyEnabled && !acquisitionChannels.isEmpty() && getPrefs(MapsActivity.this).getBoolean("pref-key-showcase-shown", false)) {
                                long acquisitionChannelAnsweredAt = getPrefs(MapsActivity.this).getLong("acquisition_channel_answered_at", -1);
                                if (acquisitionChannelAnsweredAt == -1) {
                                    handleStopList(MapsActivity.this, acquisitionChannels);
                                }
                            }
                            if (task3.getResult().contains("share_app_params")) {
                                Map<String, Object> shareAppParams = (Map<String, Object>) task3.getResult().get("share_app_params");
                                if (shareAppParams.containsKey("desc")) {
                                    getStatusText(MapsActivity.this).setText((CharSequence) shareAppParams.get("desc"));
                                } else {
                                    String description = UalabeeApplication.getAppContext().getResources().getString(R.string.contests, UalabeeApplication.getAppContext().getResources().getString(R.string.app_name));
                                    getStatusText(MapsActivity.this).setText(description);
                                }
                                if (shareAppParams.containsKey("picture_uri")) {
                                    String uri = shareAppParams.get("picture_uri").toString();
                                    // The target is also set as the view's tag below, which keeps
                                    // it reachable from the view while the image loads. Both a
                                    // placeholder and a failure fall back to the default
                                    // background.
                                    com.squareup.picasso.Target target = new com.squareup.picasso.Target() {
                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            getBottomSheetContent(MapsActivity.this).setBackgroundResource(R.drawable.bg_favorites_places);
                                        }

                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                                            getBottomSheetContent(MapsActivity.this).setBackground(new BitmapDrawable(bitmap));
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                            e.printStackTrace();
                                            System.out.println(errorDrawable);
                                            getBottomSheetContent(MapsActivity.this).setBackgroundResource(R.drawable.bg_favorites_places);

                                        }
                                    };
                                    com.squareup.picasso.Picasso.get().load(uri).into(target);
                                    getBottomSheetContent(MapsActivity.this).setTag(target);
                                } else {
                                    getBottomSheetContent(MapsActivity.this).setBackgroundResource(R.drawable.bg_favorites_places);
                                }
                            } else {
                                String description = UalabeeApplication.getAppContext().getResources().getString(R.string.contests, UalabeeApplication.getAppContext().getResources().getString(R.string.app_name));
                                getStatusText(MapsActivity.this).setText(description);
                            }
                            if (task3.getResult().contains("streetview_enabled")) {
                                city.getConf().setStreetViewEnabled(task3.getResult().getBoolean("streetview_enabled"));
                            }
                            getBadgeDrawable(MapsActivity.this).clearNumber();
                            // The badge stays hidden once the key exists at all; it is shown in
                            // red only while "first-time-show-chat" was never written.
                            if (getSharedPrefs(MapsActivity.this).contains("first-time-show-chat") || !getSharedPrefs(MapsActivity.this).getBoolean("first-time-show-chat", true)) {
                                getBadgeDrawable(MapsActivity.this).setVisible(false);
                            } else {
                                getBadgeDrawable(MapsActivity.this).setBackgroundColor(getResources().getColor(R.color.slide_red));
                                getBadgeDrawable(MapsActivity.this).setVisible(true);
                            }

                            // The value stored with setLastLocationTime holds the server message
                            // count here, and the one stored with setLastCameraTime holds the
                            // difference. A saved count below 1 (including -1 for none) only
                            // records the current count as the baseline. Otherwise, for example,
                            // 42 on the server and 37 saved shows 5 and stores 5 under
                            // new_message_count_city_<id>. A difference of 0 or less leaves the
                            // badge as set above.
                            if (task3.getResult().getData().containsKey("message_count")) {
                                setLastLocationTime(MapsActivity.this, task3.getResult().getLong("message_count"));
                                long savedNumberOfMessages = getPrefs(MapsActivity.this).getLong("message_count_city_" + city.getCityId(), -1);
                                if (savedNumberOfMessages < 1) {
                                    getPrefs(MapsActivity.this)
                                            .edit()
                                            .putLong(
                                                    "message_count_city_" + city.getCityId(),
                                                    getLastLocationTime(MapsActivity.this)
                                            )
                                            .apply();
                                    getBadgeDrawable(MapsActivity.this).clearNumber();
                                    if (getSharedPrefs(MapsActivity.this).contains("first-time-show-chat") || !getSharedPrefs(MapsActivity.this).getBoolean("first-time-show-chat", true)) {
                                        getBadgeDrawable(MapsActivity.this).setVisible(false);
                                    } else {
                                        getBadgeDrawable(MapsActivity.this).setBackgroundColor(getResources().getColor(R.color.slide_red));
                                        getBadgeDrawable(MapsActivity.this).setVisible(true);
                                    }
                                } else {
                                    setLastCameraTime(MapsActivity.this, getLastLocationTime(MapsActivity.this) - savedNumberOfMessages);
                                    if (getLastCameraTime(MapsActivity.this) > 0) {
                                        getBadgeDrawable(MapsActivity.this).setBackgroundColor(getResources().getColor(R.color.alert_holo_orange_light));
                                        getBadgeDrawable(MapsActivity.this).setNumber((int) getLastCameraTime(MapsActivity.this));
                                        getBadgeDrawable(MapsActivity.this).setVisible(true);
                                        getPrefs(MapsActivity.this).edit().putLong("new_message_count_city_" + city.getCityId(), getLastCameraTime(MapsActivity.this)).apply();
                                        refreshUi2(MapsActivity.this);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // Ads are requested only while adList is still null.
            if (adList == null) loadAds();

            // The match goes through TransportType.equals against this probe, whose blank fields
            // differ from real entries. A matching city gets a 30-minute countdown that ticks
            // every 60 seconds; other cities get an empty bike station list.
            TransportType bicycle = new TransportType(5, "", "", "", "", false, null, "");
            if (city.getTransportTypes().contains(bicycle)) {
                long duration = TimeUnit.MINUTES.toMillis(30);
                countDownTimer = new CityCountDownTimer(this, duration, 60000, city);
                countDownTimer.start();
                cityTimerActive = true;
            } else {
                this.bikeStations = new ArrayList<>();

            }
        }
        this.loadCityAlerts();
        removeAllMarkers();
        statusText.setText("");

        // The card shortcut needs the build flag and at least one card type. A card URL opens a
        // web view; without one, the balance check runs.
        if (getResources().getBoolean(R.bool.card_balance) && city.getCardTypes().size() > 0) {
            CardType cardType = city.getCardTypes().get(0);
            if (cardType.getUrl() != null) {
                cardBalanceLayout.setOnClickListener(view1 -> openCardWebView(cardType, city, view1));
            } else {
                cardBalanceLayout.setOnClickListener(view1 -> checkCardsBalance(cardType, city, view1));
            }
            cardBalanceLayout.setVisibility(View.VISIBLE);
        } else {
            cardBalanceLayout.setVisibility(View.GONE);
        }

        restoreMapView();
        // Only on a real city change: the saved routine selection is cleared (putString with null
        // removes the key) and routines are reloaded.
        if (lastCityId != city.getCityId()) {
            getSharedPreferences(getString(R.string.routines_preferences), Context.MODE_PRIVATE).edit().putString("search-results-selected-in-routines", null).apply();
            l.y(this, false);
            loadRoutines();
        }
    }

    /**
     * The sheet argument is not used; the scroll view goes to the top and the sheet collapses.
     */
    public final void resetSheetAndScroll(View sheet) {
        scrollView.scrollTo(0, 0);
        interestPointSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }


    /**
     * Existing ad markers are removed from the map and from the list before reloading. Removing
     * through the iterator avoids a ConcurrentModificationException.
     */
    public final void loadAds() {
        Iterator<Marker> iterator = adMarkers.iterator();
        while (iterator.hasNext()) {
            Marker marker = iterator.next();
            marker.remove();
            iterator.remove();
        }
        requestLocationAndActivity(MapsActivity.this);
        // Nothing is requested without a city config; adsLoading blocks a second request while it
        // is set.
        if (cityConfig != null && !adsLoading) {
            adsLoading = true;
            System.out.println("ADS loading");
            com.microsoft.clarity.c5.g.b(cityConfig.getCityId()).addOnCompleteListener(new OnCompleteListener<Bundle>() {
                @Override
                public void onComplete(Task<Bundle> task) {
                    // The route selection flag is cleared whether or not the request succeeded.
                    setRouteSelected(MapsActivity.this, false);
                    if (task.isSuccessful()) {
                        Bundle bundleTask = task.getResult();
                        System.out.println("ADS change");
                        try {
                            setSelectedRoutes(MapsActivity.this, bundleTask.getParcelableArrayList("ads"));
                            String timingString = bundleTask.getString("ads_timing");
                            // A null or malformed timing string throws here; the catch below then
                            // skips adding markers.
                            setStopsArray(MapsActivity.this, new JSONArray(timingString));
                            System.out.println("adsFull = " + getSelectedRoutes(MapsActivity.this));
                            System.out.println("timingString = " + timingString);
                            System.out.println("adTimings = " + getStopsArray(MapsActivity.this));
                            // Shuffled so ad markers are added in a different order on each load.
                            Collections.shuffle(getSelectedRoutes(MapsActivity.this));
                            if (getSelectedRoutes(MapsActivity.this) != null) {
                                addAdMarkers(getSelectedRoutes(MapsActivity.this), getStopsArray(MapsActivity.this));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it. OK stays disabled until a
     * rating is selected.
     */
    public final void showRatingDialog() {
        Dialog dialog2 = new Dialog(this);
        dialog2.setContentView(R.layout.dialog_show_rating);
        TextView ratingTitle = dialog2.findViewById(R.id.rating_title);
        ratingTitle.setText(getString(R.string.rate_dialog_title, getString(R.string.app_name)));
        dialog2.setCancelable(false);
        dialog2.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        SmileRating smileRating = dialog2.findViewById(R.id.smile_rating);
        Button okButton = dialog2.findViewById(R.id.ok_button);
        okButton.setEnabled(false);
        smileRating.setOnRatingSelectedListener((level, reselected) -> enableButton(okButton, level, reselected));
        UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "app_scoring_sent", "false");
        // The timestamp is in milliseconds and is sent both as an analytics user property and in
        // the shared user bundle.
        long now = new Date().getTime();
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(this).setUserProperty("app_scoring_sent_at", String.valueOf(now));
        UalabeeUser.userPropsBundle.putLong("app_scoring_sent_at", now);
        com.amplitude.api.Amplitude.getInstance().setUserProperties(l0.A(UalabeeUser.userPropsBundle));

        okButton.setOnClickListener(view -> handleSmileRating(smileRating, dialog2, view));
        Button cancelButton = dialog2.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> dismissDialog2(dialog2, view));
        dialog2.show();
        // Marked as shown right after display, before the user answers.
        preferences.edit().putBoolean("app_review_dialog_shown", true).apply();
        if (FirebaseRemoteConfig.getInstance().getBoolean("enable_nps_notification")) {
            new AlarmManagerBroadcastReceiver().scheduleAlarm(this, 2);
        }

    }

    public final void openSettings(View view) {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        settingsIntent.putExtra("extra-config-ciudad", cityConfig);
        settingsIntent.putExtra("extra-city-location", selectedCity);
        // Request code 22 identifies this settings result.
        startActivityForResult(settingsIntent, 22);
    }


    public String searchId;
    public ArrayList adsArray = new ArrayList<>();
    public Handler secondaryHandler;
    public ImageView arrowIcon;
    public boolean pendingRefresh;

    /**
     * Does nothing until the city config is set.
     */
    public final void loadCityAlerts() {
        if (cityConfig == null){
            return;
        }
        try {
            Alert.Companion.loadAlertsSQLite(UalabeeApplication.getAppContext(), String.valueOf(cityConfig.getCityId())).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(@NonNull Task task) {
                    // Show the cached alerts first, then refresh them from Firestore
                    if (task.isSuccessful() && ((List) task.getResult()).size() > 0) {
                        // The cached alerts are shown at once, from a copy, while the network
                        // queries run. An empty cache leaves the display unchanged.
                        MapsActivity.applyRouteLists(MapsActivity.this, new ArrayList<>((Collection) task.getResult()), MapsActivity.getNearbyStops(MapsActivity.this));
                    }

                    // Taken once so both queries compare against the same instant.
                    Date now = new Date(System.currentTimeMillis());
                    // Alerts whose end date is still ahead
                    l0.h0().collection("alerts").whereEqualTo("city_id", String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId())).whereEqualTo("variant_id", getResources().getInteger(R.integer.variant_id)).whereEqualTo("enabled", true).whereGreaterThan("date_to", now).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull final Task<QuerySnapshot> task3) {
                            // The second query is issued only after the first succeeds, because
                            // the merge at the end needs both result sets. Together they cover
                            // alerts that end later than now and open-ended alerts that have
                            // already started.
                            if (task3.isSuccessful()) {
                                // Alerts without end date that have already started
                                l0.h0().collection("alerts").whereEqualTo("city_id",
                                                String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId()))
                                        .whereEqualTo("variant_id", getResources().getInteger(R.integer.variant_id))
                                        .whereEqualTo("enabled", true).whereEqualTo("date_to", null)
                                        .whereLessThanOrEqualTo("date_from", now)
                                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {

                                            // Inserts only after the old rows for this city were
                                            // deleted successfully. If the delete fails, nothing
                                            // is inserted.
                                            public final void handleDeleteResult(Task task5) {
                                                if (task5.isSuccessful()) {
                                                    Alert.Companion.insertAlertsSQLite(UalabeeApplication.getAppContext(), MapsActivity.getPendingData(MapsActivity.this)).addOnCompleteListener((task7) -> {
                                                        handleInsertResult(task7);
                                                    });
                                                }
                                            }

                                            private void handleInsertResult(Task task) {
                                                // After a successful insert, the state is refreshed
                                                // only when there are no nearby stops and no task is
                                                // pending.
                                                if ((Boolean) task.getResult() && MapsActivity.getNearbyStops(MapsActivity.this).size() < 1) {
                                                    if (MapsActivity.getPendingTask(MapsActivity.this) == null) {
                                                        MapsActivity.refreshState(MapsActivity.this);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onComplete(@NonNull Task<QuerySnapshot> task5) {

                                                if (task5.isSuccessful()) {
                                                    // Hides the container when neither query returned
                                                    // anything and there are no nearby stops, even if
                                                    // cached alerts were applied earlier.
                                                    if (task3.getResult().getDocuments().size() < 1 && task5.getResult().getDocuments().size() < 1 && MapsActivity.getNearbyStops(MapsActivity.this).size() < 1) {
                                                        MapsActivity.getMapContainer(MapsActivity.this).setVisibility(View.GONE);
                                                    } else {
                                                        // Cleared first so a reload replaces the previous
                                                        // results instead of appending to them.
                                                        MapsActivity.getPendingData(MapsActivity.this).clear();
                                                        for (com.google.firebase.firestore.DocumentSnapshot document : task3.getResult().getDocuments()) {
                                                            // A missing or String date_from is accepted as is.
                                                            // Only a Timestamp is compared with the current
                                                            // time, so alerts from the first query that have not
                                                            // started yet are left out.
                                                            if (document.contains("date_from")) {
                                                                if (document.get("date_from") instanceof String) {
                                                                    MapsActivity.getPendingData(MapsActivity.this).add(new Alert(document));
                                                                } else {
                                                                    if (document.getDate("date_from").before(new Date(System.currentTimeMillis()))) {
                                                                        MapsActivity.getPendingData(MapsActivity.this).add(new Alert(document));
                                                                    }
                                                                }
                                                            } else {
                                                                MapsActivity.getPendingData(MapsActivity.this).add(new Alert(document));
                                                            }
                                                        }

                                                        // Open-ended alerts are kept only when date_from is
                                                        // a Timestamp. The contains check relies on Alert's
                                                        // equality, so an alert already taken from the first
                                                        // query is not added twice.
                                                        for (com.google.firebase.firestore.DocumentSnapshot document : task5.getResult().getDocuments()) {
                                                            if (document.get("date_from") instanceof Timestamp) {
                                                                Alert alert = new Alert(document);
                                                                if (!MapsActivity.getPendingData(MapsActivity.this).contains(alert)) {
                                                                    MapsActivity.getPendingData(MapsActivity.this).add(alert);
                                                                }
                                                            }
                                                        }

                                                        if (MapsActivity.getPendingData(MapsActivity.this).size() != 0) {
                                                            // Replace the cached alerts of this city with the fresh ones
                                                            Alert.Companion.deleteAlertsSQLite(UalabeeApplication.getAppContext(), String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId())).addOnCompleteListener((task7) -> {
                                                                handleDeleteResult(task7);
                                                            });
                                                            Collections.sort(MapsActivity.getPendingData(MapsActivity.this));
                                                        }
                                                        MapsActivity.applyRouteLists(MapsActivity.this, MapsActivity.getPendingData(MapsActivity.this), MapsActivity.getNearbyStops(MapsActivity.this));
                                                        if (MapsActivity.isBusy(MapsActivity.this)) {
                                                            MapsActivity.refreshState(MapsActivity.this);
                                                        }
                                                    }
                                                } else {
                                                    Log.e("MapsActivity", task5.getException().toString(), task5.getException());
                                                    // Logs only; the alerts applied from the cache stay
                                                    // on screen.
                                                    FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + l0.k0());
                                                    FirebaseCrashlytics.getInstance().recordException(task5.getException());
                                                }
                                            }
                                        });
                            } else {
                                // When the first query fails, the second one is never issued and
                                // the alerts applied from the cache stay on screen.
                                Log.e("MapsActivity", task3.getException().toString(), task3.getException());
                                FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + l0.k0());
                                FirebaseCrashlytics.getInstance().recordException(task3.getException());
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
            // Only failures raised while starting the load end up here. Errors inside the
            // completion callbacks happen later and are handled in those callbacks.
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    public final void showNpsSurvey() {
        final Dialog npsDialog = new Dialog(this);
        npsDialog.setContentView(R.layout.dialog_nps);
        ((TextView) npsDialog.findViewById(R.id.change_city_title)).setText(getResources().getString(R.string.nps_title, getResources().getString(R.string.app_name)));
        // Not cancelable, so the send button is the only way this code closes the dialog.
        npsDialog.setCancelable(false);
        npsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        final MaterialButton sendButton = npsDialog.findViewById(R.id.send_button);
        // Single-element arrays let the anonymous listeners change these values, because captured
        // locals must be effectively final. A score of -1 means no chip is selected.
        final int[] score = {-1};
        // Set while the other chips are unchecked, so their callbacks are ignored
        final boolean[] ignoreEvents = {false};

        final ArrayList<Chip> chips = new ArrayList();
        chips.add(((Chip) npsDialog.findViewById(R.id.chip_0)));
        chips.add(((Chip) npsDialog.findViewById(R.id.chip_1)));
        chips.add(((Chip) npsDialog.findViewById(R.id.chip_2)));
        chips.add(((Chip) npsDialog.findViewById(R.id.chip_3)));
        chips.add(((Chip) npsDialog.findViewById(R.id.chip_4)));
        chips.add(((Chip) npsDialog.findViewById(R.id.chip_5)));
        chips.add(((Chip) npsDialog.findViewById(R.id.chip_6)));
        chips.add(((Chip) npsDialog.findViewById(R.id.chip_7)));
        chips.add(((Chip) npsDialog.findViewById(R.id.chip_8)));
        chips.add(((Chip) npsDialog.findViewById(R.id.chip_9)));
        chips.add(((Chip) npsDialog.findViewById(R.id.chip_10)));
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (ignoreEvents[0]) {
                    return;
                }
                if (isChecked) {
                    switch (button.getId()) {
                        case R.id.chip_0: {
                            score[0] = 0;
                            break;
                        }
                        case R.id.chip_1: {
                            score[0] = 1;
                            break;
                        }
                        case R.id.chip_10: {
                            score[0] = 10;
                            break;
                        }
                        case R.id.chip_2: {
                            score[0] = 2;
                            break;
                        }
                        case R.id.chip_3: {
                            score[0] = 3;
                            break;
                        }
                        case R.id.chip_4: {
                            score[0] = 4;
                            break;
                        }
                        case R.id.chip_5: {
                            score[0] = 5;
                            break;
                        }
                        case R.id.chip_6: {
                            score[0] = 6;
                            break;
                        }
                        case R.id.chip_7: {
                            score[0] = 7;
                            break;
                        }
                        case R.id.chip_8: {
                            score[0] = 8;
                            break;
                        }
                        case R.id.chip_9: {
                            score[0] = 9;
                            break;
                        }
                    }
                    // ignoreEvents is raised while the other chips are unchecked. Otherwise each
                    // setChecked(false) would run the else branch below, reset the score to -1 and
                    // disable the send button right after a valid pick.
                    ignoreEvents[0] = true;
                    for (Chip chip : chips) {
                        if (chip.getId() != button.getId()) {
                            chip.setChecked(false);
                        }
                    }
                    ignoreEvents[0] = false;
                    sendButton.setEnabled(true);
                } else {
                    score[0] = -1;
                    sendButton.setEnabled(false);
                }
            }
        };
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "nps_score", String.valueOf(score[0]));
                // Scores map to 0–6 detractor, 7–8 passive, 9 and above promoter. For example, 6
                // is detractor, 8 is passive and 9 is promoter.
                String category = "detractor";
                if (score[0] >= 7 && score[0] <= 8) {
                    category = "passive";
                } else if (score[0] >= 9) {
                    category = "promoter";
                }
                UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "nps_category", category);
                Bundle params = new Bundle();
                params.putString("user_id", UalabeeUser.getInstance().getUserId());
                params.putString("os", "android");
                if (UalabeeUser.getInstance().getLocation() != null) {
                    params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                }
                params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                params.putString("user_gender", UalabeeUser.getInstance().getGender());
                params.putString("city_id", String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId()));
                params.putInt("nps_score", score[0]);
                l0.O0(MapsActivity.this, "nps_survey_answer", params);
                Map<String, Object> feedback = new HashMap<>();
                feedback.put("user_id", UalabeeUser.getInstance().getUserId());
                feedback.put("os", "Android");
                feedback.put("os_version", Build.VERSION.SDK_INT);
                feedback.put("status", "pending");
                feedback.put("os_version_name", Build.VERSION.RELEASE);
                feedback.put("app_version", com.microsoft.clarity.L4.a.a);
                // The score field is left out when no chip is selected, so -1 never reaches the
                // feedback document. The user property above is written either way.
                if (score[0] > -1) {
                    feedback.put("score", score[0]);
                }
                feedback.put("type", "app_nps_survey");
                feedback.put("current_city_id", MapsActivity.getCityConfig2(MapsActivity.this).getCityId());
                feedback.put("current_city", MapsActivity.getCityConfig2(MapsActivity.this).getCityName());
                // Server timestamp, so the device clock does not affect the stored time.
                feedback.put("timestamp", FieldValue.serverTimestamp());
                feedback.put("subtype", "app_nps_survey");
                // document() generates a new id, so every answer adds a separate feedback
                // document. The write is not awaited.
                l0.h0().collection("feedback").document().set(feedback);
                if (l0.B1(MapsActivity.this)) {
                    final Map<String, Object> answerMap = new HashMap<>();
                    answerMap.put("app_nps_answered_at", FieldValue.serverTimestamp());
                    // Merging keeps the other fields of the user document and sets only the answer
                    // time.
                    l0.h0().document("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid()).set(answerMap, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(@NonNull Task task) {
                            // True only when the write failed and carries an exception.
                            if (!(task.isSuccessful() || task.getException() == null)) {
                                FirebaseCrashlytics.getInstance().recordException(task.getException());
                                task.getException().printStackTrace();
                                FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity" + answerMap);
                            }
                        }
                    });
                }
                npsDialog.dismiss();
                Toast.makeText(MapsActivity.this, R.string.thanks, Toast.LENGTH_SHORT).show();
            }
        });
        // All eleven chips share one listener, which maps the checked chip's id to a score from 0
        // to 10.
        for (Chip chip : chips) {
            chip.setOnCheckedChangeListener(checkedChangeListener);
        }
        npsDialog.show();
        // Stored when the dialog is shown, not when it is answered.
        prefs.edit().putLong("pref-key-nps-dialog-shown-at", System.currentTimeMillis()).apply();
        C.Companion.o0(this).addOnCompleteListener(task -> MapsActivity.this.scheduleAlarmIfSuccessful(task));
    }

    /**
     * Hides the arrow hint and clears the first-time flag before opening the inbox. cityConfig
     * must be set, since its id is logged and passed on.
     */
    public final void openInbox(View view) {
        arrowIcon.setVisibility(View.GONE);
        preferences.edit().putBoolean("first-time-show-notification", false).apply();
        Bundle params = new Bundle();
        params.putString("user_id", UalabeeUser.getInstance().getUserId());
        params.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        params.putString("user_gender", UalabeeUser.getInstance().getGender());
        params.putString("city_id", String.valueOf(cityConfig.getCityId()));
        l0.O0(this, "open_inbox_button", params);
        Intent intent = new Intent(MapsActivity.this, MessagesActivity.class);
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-user-reports", userReports);
        MapsActivity.this.startActivity(intent);
    }

    public final void updateRecommendations(ArrayList alerts, ArrayList data) {
        this.alerts = alerts;
        userReports = data;
        // When both lists are empty nothing else happens, so the list view keeps whatever it
        // showed before.
        if (alerts.size() != 0 || userReports.size() != 0) {
            // Sorts the report list passed in, in place; the alert list is not sorted here.
            Collections.sort(userReports);
            this.retryPendingRoute();

            RecyclerView alertList = findViewById(R.id.recyclerview_alerts);
            alertList.setNestedScrollingEnabled(false);
            alertList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            // Alerts take precedence over user reports; at most three items are shown when there are four or more
            if (alerts.size() != 0) {
                if (alerts.size() >= 4) {
                    ((TextView) findViewById(R.id.recommended_routes_title)).setText(getString(R.string.news_in, cityConfig.getCityName()));
                    alertsContainer.setVisibility(View.VISIBLE);
                    // The first three items are copied out of the sublist. With five alerts, only
                    // items 0 to 2 are shown.
                    alertList.setAdapter(new A0(MapsActivity.this, new ArrayList(alerts.subList(0, 3)), Integer.toString(cityConfig.getCityId())));
                } else {
                    ((TextView) findViewById(R.id.recommended_routes_title)).setText(getString(R.string.news_in, cityConfig.getCityName()));
                    alertsContainer.setVisibility(View.VISIBLE);
                    alertList.setAdapter(new A0(MapsActivity.this, alerts, Integer.toString(cityConfig.getCityId())));
                }
            } else if (userReports.size() != 0) {
                l0.y listener = report -> focusOnReport(report);
                if (userReports.size() >= 4) {
                    ((TextView) findViewById(R.id.recommended_routes_title)).setText(getString(R.string.reports_in, cityConfig.getCityName()));
                    alertsContainer.setVisibility(View.VISIBLE);
                    alertList.setAdapter(new t0(new ArrayList(userReports.subList(0, 3)), reportTypes, listener));
                } else {
                    ((TextView) findViewById(R.id.recommended_routes_title)).setText(getString(R.string.reports_in, cityConfig.getCityName()));
                    alertsContainer.setVisibility(View.VISIBLE);
                    alertList.setAdapter(new t0(userReports, reportTypes, listener));
                }
            }
        }
    }

    public final void showOccupancyCard() {
        MapsActivity.this.activeUsersBanner.setBackground(MapsActivity.this.getResources().getDrawable(R.drawable.rounded_bg_orange));
        TextView title = (TextView) MapsActivity.this.activeUsersBanner.findViewById(R.id.title);
        ((TextView) MapsActivity.this.activeUsersBanner.findViewById(R.id.subtitle)).setText(R.string.crowd_level);
        ImageView icon = (ImageView) MapsActivity.this.activeUsersBanner.findViewById(R.id.icon);
        icon.setBackgroundResource(R.drawable.white_dot);
        // The level is cachedDistance times four, rounded. For example, 0.6 gives 2.4 and so 2,
        // while 0.63 gives 2.52 and so 3. cachedDistance must be set before this runs. The level
        // is captured here, so the dialog shows the same value as the banner even if the field
        // changes later.
        final int level = Math.round(MapsActivity.this.cachedDistance.floatValue() * 4.0f);
        title.setText(l0.f0(level));
        icon.setImageResource(l0.e0(level));
        MapsActivity.this.activeUsersBanner.setOnClickListener(new View.OnClickListener() {
            public static void dismissDialog(Dialog dialog, View view) {
                dialog.dismiss();
            }

            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(MapsActivity.this);
                dialog.setContentView(R.layout.dialog_average_occupancy);
                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                ((TextView) dialog.findViewById(R.id.online_users)).setText(l0.f0(level));
                ((ImageView) dialog.findViewById(R.id.occupancy_icon)).setImageResource(l0.e0(level));
                ((Button) dialog.findViewById(R.id.btn_close)).setOnClickListener(it -> {
                    dismissDialog(dialog, it);
                });
                dialog.show();
            }
        });
        // The banner fades in over three seconds. The bottom bar is made visible when the fade
        // starts or is cancelled, and nothing happens when it ends.
        MapsActivity.this.activeUsersBanner.animate().alpha(1.0f).setDuration(3000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
                MapsActivity.getBottomBar(MapsActivity.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                MapsActivity.getBottomBar(MapsActivity.this).setVisibility(View.VISIBLE);
            }
        });
        // Sixteen seconds after the card is shown, the report tooltip is hidden, whether or not
        // the user interacted with it.
        new Handler(Looper.getMainLooper()).postDelayed(() -> hideReportTooltip(), 16000);
    }

    public final void openPendingUrl() {
        focusUserReport(selectedReportId);
    }

    /**
     * Appends to the static actionTypes list shared by all instances, then stores the whole list
     * as JSON. A failed or empty result leaves both the list and the stored value untouched.
     */
    public final void cacheActionTypes(Task task) {
        if (task.isSuccessful() && task.getResult() != null && ((QuerySnapshot) task.getResult()).size() > 0) {
            for (DocumentSnapshot document : (QuerySnapshot) task.getResult()) {
                actionTypes.add(new ActionType(document));
            }
            prefs.edit().putString("pref-action-types", new Gson().toJson(actionTypes)).apply();
        }
    }

    /**
     * Reads the single document at /alerts/<uid> and hands the result to handleUserDocument.
     */
    public final void fetchAlert(String uid) {
        l0.h0().document("/alerts/" + uid).get().addOnCompleteListener((task) -> {
            handleUserDocument(task);
        });
    }

    /**
     * Only ever shows the animation; this method never hides it.
     */
    public final void updateHomeTooltip() {
        if (!preferences.getBoolean("pref-key-home-tooltip-dismissed", false)) {
            loadingAnimation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tasks.await blocks the calling thread and is not allowed on the main thread, so this must
     * run on a background thread. The follow-up is posted back to the UI thread.
     */
    public final void awaitRouteTask() {
        try {
            Tasks.await(pendingTask);
            runOnUiThread(() -> openPendingUrl());
        } catch (Exception e) {
            Log.e("MapsActivity", e.toString(), e);
            FirebaseCrashlytics.getInstance().log("E/MapsActivity:HandleUrlAction:Line: " + l0.k0());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public               Task               cityTask                = null;
    public       l0.H                         clickListener;
    public       Dialog                       refillDialog;

    /**
     * Only pending markers whose coordinates exactly equal the report's latitude and longitude
     * match. If several markers match, showUserReport runs once for each of them.
     */
    public final void focusOnReport(UserReport result) {

        for (Marker marker : (ArrayList<Marker>) pendingMarkers) {

            if (marker.getPosition().latitude == result.getLat() && marker.getPosition().longitude == result.getLng()) {

                scrollView.scrollTo(0, 0);
                bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
                showUserReport(result, marker);
            }
        }

    }

    /**
     * The camera is only recentred when the user's position lies inside mapBounds. Outside those
     * bounds the my-location button is hidden, so it can't jump to an area the map doesn't cover.
     */
    public final void handleLocationResult(Task < Location > task) {
        if (task.isSuccessful() && task.getResult() != null) {
            UalabeeUser.getInstance().setLocation(task.getResult());
            LatLng currentLatLng = new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude());
            if (!mapBounds.contains(currentLatLng)) {
                myLocationFab.setVisibility(View.GONE);
            } else {
                moveCameraTo(MapAction.CENTER_IN_MY_LOCATION, null, 0, null);
                myLocationFab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A missing or failed user document closes the activity. "city_id" must be stored as a numeric
     * string, because it is cast to String and parsed as an int.
     */
    public final void handleUserDocument(Task<DocumentSnapshot> task) {

        if(task.isSuccessful() && task.getResult() != null && task.getResult().exists()) {
            // The city load starts only once. Later calls attach another onConfigLoaded listener
            // to the same task instead of loading again.
            if (cityTask == null) {
                cityTask = CitiesKt.getCityConfig(this, Integer.parseInt((String) task.getResult().get("city_id")));
            }

            cityTask.addOnCompleteListener(task1 -> onConfigLoaded(task1));
        }
        else {
            finish();
        }
    }


    /**
     * Without a city config the user only gets an error toast, and no analytics event is sent.
     */
    public final void showRechargeDialog() {
        if (this.cityConfig == null) {
            Toast.makeText(this, R.string.unexpected_error_try_again, Toast.LENGTH_LONG).show();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");

        // Coordinates go into the event only when a location is known.
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }

        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(this.cityConfig.getCityId()));

        // isBusy is set before either branch. showRefillSpots later reads it to decide whether to
        // fit the camera to the spots.
        this.clearTempMarkers();
        this.isBusy = true;

        // Only the first card type is offered. If the city has no card types, or the first one has
        // no recharge URL, the dialog is skipped and the map centres on the user instead.
        if (this.cityConfig.getCardTypes().size() > 0 && this.cityConfig.getCardTypes().get(0).getRechargeUrl() != null) {
            bundle.putInt("card_type_id", this.cityConfig.getCardTypes().get(0).getCardTypeId());
            bundle.putString("card_type_name", this.cityConfig.getCardTypes().get(0).getName());


            final android.app.Dialog dialog = new android.app.Dialog(this);
            dialog.setContentView(R.layout.dialog_recharge_card);
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dialog.show();
            ((TextView) dialog.findViewById(R.id.tvTitle)).setText(getString(R.string.card_title, this.cityConfig.getCardTypes().get(0).getName()));
            ((TextView) dialog.findViewById(R.id.tvSubTitle)).setText(R.string.select_recharge_type);
            final MaterialButton btnShowRefillSpots = (MaterialButton) dialog.findViewById(R.id.btnShowRefillSpots);
            btnShowRefillSpots.setText(R.string.refill_spots);
            final MaterialButton btnOnlineRecharge = (MaterialButton) dialog.findViewById(R.id.btnOnlineRecharge);
            btnOnlineRecharge.setText(R.string.online);
            final View.OnClickListener onClickListener = view -> onRefillDialogClick(dialog, view);

            btnShowRefillSpots.setOnClickListener(onClickListener);
            btnOnlineRecharge.setOnClickListener(onClickListener);

        } else {
            this.requestLocationAndCenter();
        }


        // The event is sent whether or not the dialog was shown.
        l0.O0(this, "card_recharge_places", bundle);
    }

    /**
     * Prompts for a flexible update only when one is available. Without a staleness value from
     * Play, only the days since the last prompt count. With one, both the staleness and the days
     * since the last prompt must exceed max_version_staleness_days.
     */
    public final void checkForUpdate(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapsActivity.this);
            // -1 means the user was never prompted. The difference then counts from the epoch, so
            // the interval check passes.
            long timestamp = prefs.getLong("last-request-update-timestamp", -1);

            // Days since the user was last asked to update
            long millis = (new Date()).getTime() - timestamp;
            // Integer division truncates. For example, 47 hours is 169,200,000 ms, which gives 1
            // day.
            int date_diff = (int) (millis / 1000 / 60 / 60 / 24);

            l0.U();
            int max_days = (int) FirebaseRemoteConfig.getInstance().getLong("max_version_staleness_days");
            if (appUpdateInfo.clientVersionStalenessDays() != null) {
                if (appUpdateInfo.clientVersionStalenessDays() > max_days && date_diff > max_days) {
                    startUpdateFlow(appUpdateManager, appUpdateInfo);
                }
            } else {
                if (date_diff > max_days) {
                    startUpdateFlow(appUpdateManager, appUpdateInfo);
                }
            }
        }
    }

    /**
     * An empty or failed query leaves initUser uncalled.
     */
    public final void onLevelsLoaded(Task<QuerySnapshot> task) {
        if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
            for (DocumentSnapshot snapshot : task.getResult()) {
                l0.k.add(new Level(snapshot));
            }

            // The whole level list is cached as JSON under "pref-levels".
            prefs.edit().putString("pref-levels", new Gson().toJson(l0.k)).apply();
            this.initUser();
        }
    }

    public final void fetchLevels() {
        actionTypes = new ArrayList<>();
        l0.h0()
                .collection("/global/maintenance/levels")
                .get()
                .addOnCompleteListener(task -> onLevelsLoaded(task));
    }

    /**
     * Markers are cleared and the sheet collapses even when the list is empty. Only the camera fit
     * is skipped in that case.
     */
    public final void showRefillSpots(ArrayList<BocaExpendio> list) {
        if (googleMap == null) return;
        if (list.isEmpty()) {
            l0.U0(rootView, R.string.no_refill_spots_found_nearby, 0).show();
        }

        googleMap.setPadding(0, l0.o0(120, this), 0, l0.o0(90, this));

        for (Marker marker : (ArrayList<Marker>) markers) {
            marker.remove();
        }

        removeAllMarkers();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Marker center = null;
        float width = l0.I(19, this);
        float height = l0.I(21, this);
        // Zoom bands: at 18 and above the icon is shown full size, from 15 up to 18 it is scaled
        // to 19 by 21, and below 15 it is replaced by a dot.
        double ORCHESTRATOR_MAX_ZOOM_LEVEL = 18.0f;
        double ORCHESTRATOR_MIN_ZOOM_LEVEL = 15.0f;
        // The zoom is read once before the loop, so every spot falls in the same band. That is why
        // reassigning width in the far branch can't leak into the medium branch for later spots.
        float currentMapZoom = googleMap.getCameraPosition().zoom;

        for (BocaExpendio spot : list) {

            // Disabled spots get no marker and don't widen the bounds.
            if (spot.getEnabled()) {

                Bitmap bitmap = l0.a0(this, R.drawable.ic_atm_bus_marker);
                // zIndex 4 draws these markers above markers with a lower z-index.
                Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(spot.getLatitude(), spot.getLongitude())).icon(BitmapDescriptorFactory.fromBitmap(bitmap)).title(getString(R.string.refill_spot)).snippet(spot.getAddress()).zIndex(4.0f));
                marker.setTag(spot);

                // Medium zoom: scaled-down marker icon
                if (currentMapZoom >= ORCHESTRATOR_MIN_ZOOM_LEVEL && currentMapZoom < ORCHESTRATOR_MAX_ZOOM_LEVEL) {
                    bitmap = l0.M(bitmap, (int) width, (int) height);
                }

                // Far zoom: small orange dot instead of the icon
                if (currentMapZoom < ORCHESTRATOR_MIN_ZOOM_LEVEL) {
                    width = l0.I(8, this);
                    Bitmap circleBitmap = l0.x(this, getResources().getColor(R.color.holo_orange_light), 16, 16, 3);
                    bitmap = l0.M(circleBitmap, (int) width, (int) width);
                }

                // If setting the resized icon fails, the marker keeps the full-size icon it was
                // created with.
                try {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                marker.setVisible(true);
                builder.include(marker.getPosition());
                if (center == null) {
                    center = marker;
                }

                markers.add(marker);
            }
        }

        cameraPaddingSet = true;
        scrollView.scrollTo(0, 0);

        // LatLngBounds.Builder.build() needs at least one included point. The camera also moves
        // only while a recharge flow has marked the screen busy.
        if (isBusy && !list.isEmpty()) {
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), (int) l0.I(50, this));
            moveCameraTo(MapAction.REFILL_SPOTS, null, 0, update);
        }

        if (initialized && !addReportFab.isShown()) {
            bottomSheetBehavior2.setPeekHeight(0, true);
            addReportFab.extend();
            addReportFab.show();
            // The button shrinks back 16 seconds after it is shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFabFavorite(MapsActivity.this).shrink();
                }
            }, 16000);
            fabRoute.setVisibility(View.GONE);
            fabSecondary.setVisibility(View.INVISIBLE);
        }

        bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * A null location opens the city picker only when no city was saved yet. A saved city (any
     * value other than -1) keeps the current screen.
     */
    public final void onLocationReceived(Location location) {
        if (location != null) {
            lastLocation = location;
            UalabeeUser.getInstance().setLocation(location);
            CitiesKt.getCityByLatLng(
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), this, "MapsActivity", null
            ).addOnCompleteListener(new CityLookupListener(this));

        } else if (prefs.getInt("pref-current-city", -1) == -1) {

            Intent intent = new Intent(this, CountriesActivity.class);
            intent.putExtra("extra-pref-current-country-id", prefs.getInt("pref-current-country", -1));
            intent.putExtra("extra-pref-current-city-id", prefs.getInt("pref-current-city", -1));
            intent.putExtra("extra-city-location", selectedCity);
            intent.putExtra("extra-my-location", lastLocation);
            // The incoming deep link is forwarded only when both its data and its scheme are
            // present.
            if (getIntent().getData() != null && getIntent().getScheme() != null)
                intent.setData(getIntent().getData());
            // Request code 22 identifies the city picker result.
            startActivityForResult(intent, 22);
        }
    }

    /**
     * choice is a one-element array, so callbacks can share a mutable flag. Clearing it here stops
     * onFavPlaceConfirmed from acting on this place.
     */
    public final void onFavPlaceSaved(Boolean[] choice, FavPlace place, View snackbarView) {
        choice[0] = false;
        favPlaces.add(place);
        // Sorting requires every element to be Comparable.
        Collections.sort(favPlaces);
        // Both adapters hold the same favPlaces list, so both must be notified.
        placesAdapter.notifyDataSetChanged();
        busStopAdapter.notifyDataSetChanged();
    }

    /**
     * Needs a city config and a signed-in user, or nothing loads.
     */
    public final void loadFavPlaces() {
        if (cityConfig == null || FirebaseAuth.getInstance().getCurrentUser() == null) return;

        // The adapters and listeners are built only on the first call. Later calls reuse them and
        // just reload the shared list.
        if (placesAdapter == null) {
            clickListener = place -> removeFavPlace(place);
            RecyclerView recyclerViewFavPlaces = findViewById(R.id.recyclerview_fav_places);
            recyclerViewFavPlaces.setNestedScrollingEnabled(false);
            recyclerViewFavPlaces.setLayoutManager(new GridLayoutManager(this, 2));
            favoriteListener = (place, result) -> onPlaceSelected(place, result);
            cityFetchListener = stop -> removeFavorite(stop);
            recyclerViewFavPlaces.setAdapter(placesAdapter = new z0(favPlaces, blockedItems, cityConfig, favoriteListener, FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")));
            favPlacesList.setAdapter(busStopAdapter = new g0(favPlaces, favoriteListener, blockedItems, true, cityConfig, this, FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")));
        }

        // The list is emptied before either reload path, so stale places from a previous city
        // don't remain.
        favPlaces.clear();

        if (!l0.B1(this)) {
            refreshFavorites();
            return;
        }

        loadPlaceAsync(cityConfig.getCityId(), this).addOnCompleteListener(new OnCompleteListener<List<com.microsoft.clarity.T4.c>>() {
            @Override
            public void onComplete(Task<List<com.microsoft.clarity.T4.c>> task) {
                for (com.microsoft.clarity.T4.c savedPlaceRow : task.getResult()) {

                    FavPlace place;
                    // Rows of type "saved_place_home" or "saved_place_work" become "home" and
                    // "work". Any other type is kept as stored.
                    switch (savedPlaceRow.j) {
                        case "saved_place_home":
                            place = new FavPlace(savedPlaceRow.l, savedPlaceRow.b, new GeoPoint(savedPlaceRow.e, savedPlaceRow.f), savedPlaceRow.i, "home", savedPlaceRow.c);
                            break;
                        case "saved_place_work":
                            place = new FavPlace(savedPlaceRow.l, savedPlaceRow.b, new GeoPoint(savedPlaceRow.e, savedPlaceRow.f), savedPlaceRow.i, "work", savedPlaceRow.c);
                            break;
                        default:
                            place = new FavPlace(savedPlaceRow.l, savedPlaceRow.b, new GeoPoint(savedPlaceRow.e, savedPlaceRow.f), savedPlaceRow.i, savedPlaceRow.j, savedPlaceRow.c);
                            break;
                    }

                    // contains() relies on FavPlace equality to skip places that are already
                    // listed.
                    if (!getRouteList(MapsActivity.this).contains(place)) {
                        getRouteList(MapsActivity.this).add(place);
                    }
                }

                // The selected index is set to the number of rows read, not to the number of
                // places actually added.
                setSelectedIndex(MapsActivity.this, task.getResult().size());

                updateStopsView(MapsActivity.this);
            }
        });
    }

    /**
     * Request code 23 identifies the update flow result. The prompt timestamp is saved only when
     * the flow starts without throwing, so a failed start is retried on the next check.
     */
    public final void startUpdateFlow(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, 23);
            preferences.edit().putLong("last-request-update-timestamp", new Date().getTime()).apply();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fallback as a null location: the city picker opens only when no city is saved.
     */
    public final void onLocationFailed(Exception exception) {
        if (prefs.getInt("pref-current-city", -1) == -1) {

            Intent intent = new Intent(this, CountriesActivity.class);
            intent.putExtra("extra-pref-current-country-id", prefs.getInt("pref-current-country", -1));
            intent.putExtra("extra-pref-current-city-id", prefs.getInt("pref-current-city", -1));
            intent.putExtra("extra-city-location", selectedCity);
            intent.putExtra("extra-my-location", lastLocation);
            if (getIntent().getData() != null && getIntent().getScheme() != null)
                intent.setData(getIntent().getData());
            startActivityForResult(intent, 22);
        }
        System.out.println("La obtención de la posición falló");
    }

    /**
     * Acts only if the flag is still true, meaning onFavPlaceSaved has not run for this choice.
     */
    public final void onFavPlaceConfirmed(Boolean[] choice, FavPlace place) {
        if (choice[0]) {
            l0.O(this, place);
        }
    }

    /**
     * Static, so one list is shared by every instance and outlives the activity. fetchGlobalConfig
     * replaces it.
     */
    public static ArrayList<ActionType> actionTypes = new ArrayList<>();
    public float cameraZoom;
    /**
     * The reference is final, but the contents change, as removeFavPlace shows.
     */
    public final ArrayList<FavPlace> favPlaces = new ArrayList<>();

    /**
     * Reads the global/promo document and, for each "*_updated_at" stamp newer than the stored
     * one, triggers a reload. Otherwise it restores the cached JSON from preferences. Sections run
     * in document order, and any exception stops the rest and is recorded.
     */
    public final void fetchGlobalConfig() {
        l0.h0().document("global/promo").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    C.c.a(document);
                    if (document != null && document.exists()) {
                            Log.d("MapsActivity", "DocumentSnapshot data: " + task.getResult().getData());

                            try {
                                // The contains check guards a missing field only. A field that
                                // exists with a null value would still fail when unboxed into
                                // long.
                                if (document.contains("here_maps_request_count")) {
                                    long hereMapsCount = document.getLong("here_maps_request_count");

                                    getPrefs(MapsActivity.this).edit().putLong("here-maps-request-count", hereMapsCount).apply();
                                }
                                if (document.contains("here_maps_request_limit")) {
                                    long hereMapsLimit = document.getLong("here_maps_request_limit");

                                    getPrefs(MapsActivity.this).edit().putLong("here-maps-request-limit", hereMapsLimit).apply();
                                }

                                if (document.contains("alert_types_updated_at")) {
                                    long rtUpdatedAt = document.getTimestamp("alert_types_updated_at").toDate().getTime();

                                    // Stamps are compared as epoch milliseconds. With the default
                                    // of 0, the first run, or a cleared preference, always takes
                                    // the refresh branch.
                                    if (rtUpdatedAt > getPrefs(MapsActivity.this).getLong("alert_types_updated_at", 0)) {
                                        // The new stamp is saved before the refresh call. A later
                                        // run only reloads if the server stamp moves again.
                                        getPrefs(MapsActivity.this).edit().putLong("alert_types_updated_at", rtUpdatedAt).apply();
                                        createRouteTask(MapsActivity.this);
                                    } else {
                                        if (getPrefs(MapsActivity.this).contains("pref-report-types")) {
                                            if (!getPrefs(MapsActivity.this).getString("pref-report-types", "").equals("")) {
                                                // TypeToken keeps the ArrayList<ReportType> element
                                                // type that erasure would drop. Without it, Gson
                                                // would build a list of maps.
                                                Type REPORT_TYPES_TYPE = new TypeToken<ArrayList<ReportType>>() {
                                                }.getType();
                                                setRouteStops(MapsActivity.this, new Gson().fromJson(getPrefs(MapsActivity.this).getString("pref-report-types", ""), REPORT_TYPES_TYPE));
                                                getStopRecycler(MapsActivity.this).setAdapter(new W0(getFavorites(MapsActivity.this), reportType -> {
                                                        // The click handler keeps a single selection by
                                                        // clearing every report type before marking the
                                                        // clicked one.
                                                        for (ReportType reportType1 : (ArrayList<ReportType>) getFavorites(MapsActivity.this)) {
                                                            reportType1.setSelected(false);
                                                        }
                                                        reportType.setSelected(true);
                                                        ((W0) getStopRecycler(MapsActivity.this).getAdapter()).d(getFavorites(MapsActivity.this));

                                                        ((W0) getStopRecycler(MapsActivity.this).getAdapter()).d(getFavorites(MapsActivity.this));
                                                        getStopRecycler(MapsActivity.this).getAdapter().notifyDataSetChanged();
                                                }, -2, true, 11.0F, l0.o0(42.0F, MapsActivity.this)));
                                                if (getFavorites(MapsActivity.this) == null || getFavorites(MapsActivity.this).size() < 1) {
                                                    createRouteTask(MapsActivity.this);
                                                    // Returning here ends the whole callback, so the
                                                    // missions, action types, levels, warning levels and
                                                    // decor sections further down are skipped on this
                                                    // pass.
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (document.contains("missions_updated_at")) {
                                    long rtUpdatedAt = document.getTimestamp("missions_updated_at").toDate().getTime();

                                    if (rtUpdatedAt > getPrefs(MapsActivity.this).getLong("missions_updated_at", 0)) {
                                        getPrefs(MapsActivity.this).edit().putLong("missions_updated_at", rtUpdatedAt).apply();

                                        resetSelection(MapsActivity.this);
                                    }
                                    // The null check covers a missing view. The option shows only
                                    // when the document has missions_updated_at and
                                    // show_missions_option is true. In every other case it stays
                                    // hidden.
                                    if (getStatusText3(MapsActivity.this) != null) {
                                        if (getResources().getBoolean(R.bool.show_missions_option)) {
                                            getStatusText3(MapsActivity.this).setVisibility(View.VISIBLE);
                                        } else {
                                            getStatusText3(MapsActivity.this).setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    if (getStatusText3(MapsActivity.this) != null) {
                                        getStatusText3(MapsActivity.this).setVisibility(View.GONE);
                                    }
                                }
                                if (document.contains("action_types_updated_at")) {
                                    long rtUpdatedAt = document.getTimestamp("action_types_updated_at").toDate().getTime();

                                    if (rtUpdatedAt > getPrefs(MapsActivity.this).getLong("action_types_updated_at", 0)) {
                                        getPrefs(MapsActivity.this).edit().putLong("action_types_updated_at", rtUpdatedAt).apply();
                                        loadMapData(MapsActivity.this);
                                    } else {
                                        if (getPrefs(MapsActivity.this).contains("pref-action-types")) {
                                            if (!getPrefs(MapsActivity.this).getString("pref-action-types", "").equals("")) {
                                                Type ACTION_TYPES_TYPE = new TypeToken<ArrayList<ActionType>>() {
                                                }.getType();
                                                // The static list is replaced rather than filled in
                                                // place. Any holder of the old reference keeps the
                                                // previous contents.
                                                actionTypes = new Gson().fromJson(getPrefs(MapsActivity.this).getString("pref-action-types", ""), ACTION_TYPES_TYPE);
                                                if (actionTypes == null || actionTypes.size() < 1) {
                                                    loadMapData(MapsActivity.this);
                                                    // As with the report types, this return skips every
                                                    // later section of the document, including levels,
                                                    // warning levels and the decor image.
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (document.contains("levels_updated_at")) {
                                    long rtUpdatedAt = document.getTimestamp("levels_updated_at").toDate().getTime();

                                    if (rtUpdatedAt > getPrefs(MapsActivity.this).getLong("levels_updated_at", 0)) {
                                        getPrefs(MapsActivity.this).edit().putLong("levels_updated_at", rtUpdatedAt).apply();
                                        refreshMapView(MapsActivity.this);
                                    } else {
                                        if (getPrefs(MapsActivity.this).contains("pref-levels")) {
                                            if (!getPrefs(MapsActivity.this).getString("pref-levels", "").equals("")) {
                                                Type LEVELS_TYPE = new TypeToken<ArrayList<Level>>() {
                                                }.getType();
                                                l0.k = new Gson().fromJson(getPrefs(MapsActivity.this).getString("pref-levels", ""), LEVELS_TYPE);
                                                if (l0.k == null || l0.k.size() < 1) {
                                                    refreshMapView(MapsActivity.this);
                                                    // This return skips the warning levels and decor
                                                    // sections for this pass. A non-empty cached list
                                                    // instead goes on to fetchCityTask.
                                                    return;
                                                } else {
                                                    fetchCityTask(MapsActivity.this);
                                                }
                                            } else {
                                                refreshMapView(MapsActivity.this);
                                            }
                                        } else {
                                            refreshMapView(MapsActivity.this);
                                        }
                                    }

                                    System.out.println("global levels: " + l0.k.toString());
                                }
                                if (document.contains("chat_warning_levels_updated_at")) {
                                    long rtUpdatedAt = document.getTimestamp("chat_warning_levels_updated_at").toDate().getTime();

                                    // The stored stamp uses the key
                                    // "warningLevelsUpdatedTimestamp", not the document field name
                                    // as the other sections do. Both sides must keep using this
                                    // key or every run will look newer.
                                    if (rtUpdatedAt > getPrefs(MapsActivity.this).getLong("warningLevelsUpdatedTimestamp", 0)) {
                                        getPrefs(MapsActivity.this).edit().putLong("warningLevelsUpdatedTimestamp", rtUpdatedAt).apply();
                                        updateCityUi(MapsActivity.this);
                                    } else {
                                        if (getPrefs(MapsActivity.this).contains("pref-warning-levels")) {
                                            if (!getPrefs(MapsActivity.this).getString("pref-warning-levels", "").equals("")) {
                                                Type WARNING_LEVELS_TYPE = new TypeToken<ArrayList<WarningLevel>>() {
                                                }.getType();
                                                l0.l = new Gson().fromJson(getPrefs(MapsActivity.this).getString("pref-warning-levels", ""), WARNING_LEVELS_TYPE);
                                                if (l0.l == null || l0.l.size() < 1) {
                                                    updateCityUi(MapsActivity.this);
                                                    // This return skips the decor section below. A
                                                    // non-empty cached list goes on to fetchCityTask, as
                                                    // the levels branch does.
                                                    return;
                                                } else {
                                                    fetchCityTask(MapsActivity.this);
                                                }
                                            } else {
                                                updateCityUi(MapsActivity.this);
                                            }
                                        } else {
                                            updateCityUi(MapsActivity.this);
                                        }
                                    }

                                    System.out.println("warning levels: " + l0.l.toString());
                                }
                                // Decor is applied only when "enabled", "res_a" and "res_b" all
                                // exist and this build's variant_id is 1. Any other variant
                                // ignores these fields entirely.
                                if (document.getData().containsKey("enabled") && document.getData().containsKey("res_a") && document.getData().containsKey("res_b")) {
                                    if (getResources().getInteger(R.integer.variant_id) == 1) {
                                        setCameraMoving(MapsActivity.this, document.getBoolean("enabled"));

                                        if (isCameraMoving(MapsActivity.this)) {
                                            setSelectedCityName(MapsActivity.this, document.getString("res_a"));
                                            setSelectedStopName2(MapsActivity.this, document.getString("res_b"));

                                            String decorPattern = document.getString("top_decor_pattern");

                                            // These four sizes are read without a contains check.
                                            // If any of them is absent, getLong returns null,
                                            // intValue throws, and the outer catch ends processing
                                            // before the decor image is requested.
                                            setCityId(MapsActivity.this, document.getLong("dp_width_a").intValue());
                                            setSelectedTab(MapsActivity.this, document.getLong("dp_height_a").intValue());
                                            setMapZoomLevel(MapsActivity.this, document.getLong("dp_width_b").intValue());
                                            setStopIndex(MapsActivity.this, document.getLong("dp_height_b").intValue());

                                            // Anchors may be stored either as decimals or as whole numbers
                                            try {
                                                // If the field is absent, getDouble yields null and
                                                // the fallback getLong does too, so the second call
                                                // throws into the outer catch. The long fallback is
                                                // widened to float when passed on.
                                                setCameraZoom(MapsActivity.this, document.getDouble("anchor_a_x").floatValue());
                                            } catch (Exception e) {
                                                setCameraZoom(MapsActivity.this, document.getLong("anchor_a_x").longValue());
                                            }

                                            try {
                                                setCameraBearing(MapsActivity.this, document.getDouble("anchor_a_y").floatValue());
                                            } catch (Exception e) {
                                                setCameraBearing(MapsActivity.this, document.getLong("anchor_a_y").longValue());
                                            }

                                            try {
                                                setCameraTilt(MapsActivity.this, document.getDouble("anchor_b_x").floatValue());
                                            } catch (Exception e) {
                                                setCameraTilt(MapsActivity.this, document.getLong("anchor_b_x").longValue());
                                            }

                                            try {
                                                setMapPadding(MapsActivity.this, document.getDouble("anchor_b_y").floatValue());
                                            } catch (Exception e) {
                                                setMapPadding(MapsActivity.this, document.getLong("anchor_b_y").longValue());
                                            }

                                            ImageRequest imageRequest = ImageRequestBuilder
                                                    .newBuilderWithSource(Uri.parse(decorPattern))
                                                    .build();
                                            DataSource<CloseableReference<CloseableImage>> dataSource =
                                                    Fresco.getImagePipeline().fetchDecodedImage(imageRequest, MapsActivity.this);

                                            // With CallerThreadExecutor the callback runs on
                                            // whatever thread delivers the result. That is why the
                                            // view change below is posted with runOnUiThread.
                                            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                                @Override
                                                public void onNewResultImpl(@Nullable Bitmap bitmap) {
                                                    if (dataSource.isFinished() && bitmap != null) {
                                                        Log.d("MapsActivity", "loadPromo / onNewResultImpl, URL: " + imageRequest.getSourceUri());

                                                        runOnUiThread(() -> {
                                                            try {
                                                                BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                                                                // Passing null for Y leaves the vertical direction
                                                                // untiled, so the pattern repeats only horizontally
                                                                // across the strip.
                                                                bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, null);
                                                                ((LinearLayout) findViewById(R.id.top_decor)).setBackgroundDrawable(bitmapDrawable);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                            }
                                                        });

                                                        // The data source is closed once a final result has
                                                        // been handed over, so the pipeline can release its
                                                        // reference. The failure path closes it too.
                                                        dataSource.close();
                                                    }
                                                }

                                                @Override
                                                public void onFailureImpl(DataSource source) {

                                                    if (dataSource != null) {
                                                        dataSource.close();
                                                    }
                                                }
                                            }, CallerThreadExecutor.getInstance());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                    } else {
                        Log.d("MapsActivity", "No such document");
                    }
                } else {
                    // A failed task is logged here and is also passed to logFailure by the failure
                    // listener below, so one failure is reported through both paths.
                    FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + l0.k0());
                    FirebaseCrashlytics.getInstance().recordException(task.getException());
                    Log.d("MapsActivity", "get failed with ", task.getException());
                }
            }
        }).addOnFailureListener(e -> logFailure(e));
    }

    /**
     * Opens the detail screen for a result, passing the device position as position-a and the end
     * of the last leg as position-b.
     */
    public final void openSearchResultDetails(CommonResult cr) {
        Intent intent = new Intent(MapsActivity.this, SearchResultDetailsActivity.class);
        intent.putExtra("ads-array", adsArray);

        // Icon extras are sent only when custom icons exist. Field names do not match keys: the
        // icon bitmap extras come from cityName and deviceId, and the icon-a anchor-x extra comes
        // from cameraZoom.
        if (hasCustomIcons) {
            intent.putExtra("extra-bitmap-icon-a", cityName);
            intent.putExtra("extra-bitmap-icon-b", deviceId);
            intent.putExtra("extra-icon-a-width", iconAWidth);
            intent.putExtra("extra-icon-a-height", iconAHeight);
            intent.putExtra("extra-icon-b-anchor-x", iconBAnchorX);
            intent.putExtra("extra-icon-b-anchor-y", iconBAnchorY);
            intent.putExtra("extra-icon-a-anchor-x", cameraZoom);
            intent.putExtra("extra-icon-a-anchor-y", iconAAnchorY);
            intent.putExtra("extra-icon-b-width", iconBWidth);
            intent.putExtra("extra-icon-b-height", iconBHeight);
        }

        intent.putExtra("extra-start-location-address", destinationName);
        // When the status text shows the "my location" label, the end address sent is
        // destinationName, the same value as the start address.
        if (statusText.getText().toString().equals(getString(R.string.my_location_label))) {
            intent.putExtra("extra-end-location-address", destinationName);
        } else {
            intent.putExtra("extra-end-location-address", statusText.getText().toString());
        }
        // Requires the user singleton to hold a location. A null location throws before the
        // activity starts.
        intent.putExtra("position-a", new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude()));
        // The result must have at least one leg. An empty list makes the index -1 and throws.
        LegPoint legPoint = ((Leg) cr.getLegs().get(cr.getLegs().size() - 1)).getTo();
        intent.putExtra("position-b", new LatLng(legPoint.getLat(), legPoint.getLon()));
        // Forwards the rotation interval, 8000 ms unless replaced from remote config.
        intent.putExtra("ads-rotation-time-stop-details", adRotationMillis);
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-result", cr);
        intent.putExtra("result-type", 0);
        startActivity(intent);
    }

    /**
     * The View parameter is unused. It gives the method the signature a layout android:onClick
     * handler needs.
     */
    public final void openLocationSettings(View v) {
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Removes a favourite at once and offers undo for 3 seconds. The removal stays in effect
     * unless the undo path restores it.
     */
    public final void removeFavPlace(FavPlace fp) {

        // Flag shared with the undo action and the delayed follow-up
        final Boolean[] isUndoClicked = {true};

        // Remove from adapter and update
        favPlaces.remove(fp);
        // Both adapters are refreshed, since each is notified after the shared favPlaces list
        // changes.
        placesAdapter.notifyDataSetChanged();
        busStopAdapter.notifyDataSetChanged();

        // Show Snackbar with undo option
        Snackbar snackbar = Snackbar.make(
                getWindow().getDecorView().findViewById(android.R.id.content),
                getString(R.string.fav_place_removed, fp.getName()),
                Snackbar.LENGTH_SHORT
        );

        snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFavPlaceSaved(isUndoClicked, fp, view);
            }
        });
        // This 3000 ms overrides LENGTH_SHORT and must match the postDelayed delay below, so the
        // follow-up runs as the Snackbar leaves.
        snackbar.setDuration(3000);

        // The bottom sheet is dismissed before the Snackbar is shown.
        bottomSheetFragment.dismiss();

        snackbar.show();

        // This runs right away, whether or not undo is pressed later.
        suggestEditRoutine(fp.getName(), fp.getLatLng(), fp);

        // Run the follow-up once the Snackbar's duration has passed
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onFavPlaceConfirmed(isUndoClicked, fp);
            }
        }, 3000);
    }

    public final void requestLastLocation() {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Either fine or coarse permission is enough. The user property records whether at least
        // one of them was granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "location_perm_granted", "false");
        } else {
            UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "location_perm_granted", "true");

            fusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful()) {
                        // A successful task can still carry no location when the device has no
                        // recent fix. That case only shows a toast.
                        if (task.getResult() != null) {
                            LatLng myPos = new LatLng(task.getResult().getLatitude(), task.getResult().getLongitude());

                            requestLocationAndActivity(MapsActivity.this);

                            // The marker is placed after requestLocationAndActivity has been
                            // called with the same activity.
                            placeMarkerAt(MapsActivity.this, 1000.0, myPos);
                        } else {
                            Toast.makeText(MapsActivity.this, R.string.enable_location_services, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.e("MapsActivity", task.getException().toString(), task.getException());
                        FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + l0.k0());
                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                    }

                    // The header is hidden after every completed task, including failures and a
                    // null location. It is not hidden when permission is missing, because no task
                    // runs.
                    MapsActivity.getHeaderLayout(MapsActivity.this).setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Builds the dialog from the remote config JSON array "onbording_search_and_lines_texts",
     * which needs at least two objects. Any exception aborts before show(), so a bad or short
     * array shows nothing and is only recorded in Crashlytics.
     */
    public final void showHelpDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_how_can_we_help_you);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ArrayList<String> onbording_search_and_lines_texts = new ArrayList<>();
        ArrayList<String> onbording_search_and_lines_btn = new ArrayList<>();
        String text_for_lang = "text_" + Locale.getDefault().getLanguage();
        String btn_text_for_lang = "btn_text_" + Locale.getDefault().getLanguage();

        try {
            final JSONArray items = new JSONArray(FirebaseRemoteConfig.getInstance().getString("onbording_search_and_lines_texts"));
            // The first item alone decides the key for every item. If item 0 has "text_es", every
            // item must have "text_es", or getString throws and the whole dialog is skipped.
            if (items.getJSONObject(0).has(text_for_lang)) {
                for (int i = 0; i < items.length(); i++) {
                    onbording_search_and_lines_texts.add(items.getJSONObject(i).getString(text_for_lang));
                }
            } else {
                for (int i = 0; i < items.length(); i++) {
                    onbording_search_and_lines_texts.add(items.getJSONObject(i).getString("text"));
                }
            }
            // Button labels choose their key independently of the texts. An item may use localized
            // texts with the plain "btn_text", or the other way round.
            if (items.getJSONObject(0).has(btn_text_for_lang)) {
                for (int i = 0; i < items.length(); i++) {
                    onbording_search_and_lines_btn.add(items.getJSONObject(i).getString(btn_text_for_lang));
                }
            } else {
                for (int i = 0; i < items.length(); i++) {
                    onbording_search_and_lines_btn.add(items.getJSONObject(i).getString("btn_text"));
                }
            }
            Button btnHowToSearch = dialog.findViewById(R.id.first_button);
            // Index 1 must exist. With a one-item array this throws, the catch below takes it, and
            // the dialog never appears.
            btnHowToSearch.setText(onbording_search_and_lines_btn.get(0));
            Button btnHowToSeeLines = dialog.findViewById(R.id.second_button);
            btnHowToSeeLines.setText(onbording_search_and_lines_btn.get(1));
            ((TextView) dialog.findViewById(R.id.first_txt)).setText(onbording_search_and_lines_texts.get(0));
            ((TextView) dialog.findViewById(R.id.second_txt)).setText(onbording_search_and_lines_texts.get(1));
            btnHowToSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A missing "deep_link" or an unparsable link is only printed. The dialog
                        // is dismissed either way.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.getJSONObject(0).getString("deep_link")))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            btnHowToSeeLines.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.getJSONObject(1).getString("deep_link")))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            ((SimpleDraweeView) dialog.findViewById(R.id.first_img)).setImageURI(Uri.parse(items.getJSONObject(0).getString("img_link")));
            ((SimpleDraweeView) dialog.findViewById(R.id.second_img)).setImageURI(Uri.parse(items.getJSONObject(1).getString("img_link")));
            // Shown only after every label, listener and image is set, so a partial dialog never
            // appears.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    public NestedScrollView mScrollView;
    public BottomSheetBehavior bottomSheetBehavior2;
    public ExtendedFloatingActionButton extendedFab;
    public BottomNavigationView bottomNavigation;

    public final ArrayList ads = new ArrayList<>();

    public boolean appLastReview = true;

    /**
     * Always completes the source. On any failure, for example a null cityConfig, the counts that
     * were not reached stay 0. If only the second query fails, the result is {n, 0}.
     */
    public final void loadCounts(TaskCompletionSource<long[]> taskCompletionSource) {
        long[] counts = new long[]{0, 0};
        try {
            AppDatabase database = l0.Y(getApplicationContext());
            counts[0] = database.messageDao().a(false, String.valueOf(cityConfig.getCityId())).size();
            counts[1] = database.missionDao().f().size();
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // trySetResult does not throw when the source was already completed elsewhere.
        taskCompletionSource.trySetResult(counts);
    }

    /**
     * A null location means no last known fix. It is handled like a failed lookup.
     */
    public final void onLocationResult(FavPlace favPlace, CommonResult result, Location location) {
        if (location == null) {
            openSearchPreview(favPlace.getLatLng(), true, false);
            return;
        }
        // Stored before opening results, so the detail and preview screens see the fresh position.
        UalabeeUser.getInstance().setLocation(location);

        if (result != null) {
            openSearchResultDetails(result);
        } else {
            openSearchPreview(favPlace.getLatLng(), false, false);
        }
    }

    /**
     * cityConfig must already be set, because its map center is read first without a check.
     */
    public final void requestLocationAndCenter()
    {
        LatLng defCenter = new LatLng(cityConfig.getMapConf().getMapCenterLat(), cityConfig.getMapConf().getMapCenterLng());
        // Either fine or coarse permission is enough to try a real location. Without both, stops
        // near the configured city center are loaded.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            loadNearbyStops(1000d, defCenter);
            // The loading dialog is dismissed here only. The other branches leave that to later
            // steps.
            if (loadingDialog != null) loadingDialog.dismiss();
            return;
        }
        if(checkLocationEnabled())
        {
            requestLastLocation();
        }else
        {
            loadNearbyStops(1000d, defCenter);
        }
    }

    /**
     * Dispatches on the prefix of the action URI. Any exception, including a null URI, is printed
     * and the ad does nothing.
     */
    public final void handleAdAction(Ad ad, String source) {
        try {
            if (ad.getAction_uri().startsWith("contest:")) {
                // split(":")[1] keeps only the text between the first and second colon. "contest:"
                // alone splits to ["contest"], so [1] throws and the ad silently does nothing.
                String contest = ad.getAction_uri().split(":")[1];
                ProgressDialog pd = new ProgressDialog(this);
                // Not cancelable, so a second tap cannot start another lookup. It is dismissed
                // when the Firestore read completes, successful or not.
                pd.setCancelable(false);
                pd.setMessage(getText(R.string.loading));
                pd.show();
                l0.h0().document("/contests/" + contest + "/entries/" + UalabeeUser.getInstance().getUserId()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        pd.dismiss();
                        try {
                            // getResult() throws on a failed read. That case is logged to
                            // Crashlytics instead of opening a dialog.
                            if (task.getResult().exists()) {
                                Toast.makeText(MapsActivity.this, R.string.already_participated, Toast.LENGTH_SHORT).show();
                            } else {
                                r dialog = new r(MapsActivity.this, contest, ad, source, String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
                                dialog.show();
                            }
                        } catch (Exception e) {
                            Log.e("MapsActivity", e.toString(), e);
                            FirebaseCrashlytics.getInstance().log(
                                    "E/" + getClass().getName()
                                            + "MapsActivity.onComplete:Route: " + l0.k0());
                            FirebaseCrashlytics.getInstance().recordException(e);

                        }
                    }
                });
            } else if (ad.getAction_uri().startsWith("discount_coupon:")) {
                String coupon = ad.getAction_uri().split(":")[1];
                // Coupons need the l0.B1 check to pass. Otherwise l0.o1 runs and no dialog opens.
                if (!l0.B1(this)) {
                    l0.o1(this, false, true);
                    return;
                }
                s dialog = new s(this, coupon, ad, source, String.valueOf(cityConfig.getCityId()));
                // Skipped while finishing, since showing a dialog on a finishing activity fails.
                if (!isFinishing()) dialog.show();
            } else if (ad.getAction_uri().startsWith("tel:")) {
                // ACTION_DIAL only pre-fills the dialer, so no call permission is needed.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(ad.getAction_uri())));
            } else if (ad.getAction_uri().startsWith("package:")) {
                // "package:" is 8 characters, so substring(8) passes what follows the prefix.
                l0.q1(ad.getAction_uri().substring(8), this);
            } else {
                // Any other URI, including a plain web link, is opened in WebViewActivity.
                startActivity(new Intent(this, WebViewActivity.class).putExtra("url", ad.getAction_uri()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onRoutinesLoaded(Task results) {
        if (results.isSuccessful() && (Boolean) results.getResult()) {
            for (Routine routine : UalabeeUser.getInstance().getRoutines()) {
                // Each routine calendar gets setArray before the list is handed to l.H.
                routine.getRoutineCalendar().setArray();
            }
            System.out.println("Acme routines: results cargados");
            l.H(UalabeeUser.getInstance().getRoutines(), this, false);
        }
    }

    public final void onLocationFailed(FavPlace favPlace, Exception e) {
        openSearchPreview(favPlace.getLatLng(), true, false);
        System.out.println("La obtención de la posición falló");
    }

    /**
     * reportTypes is replaced before the query, so a later caller never sees the previous types.
     * The returned task finishes only when loadReportTypes completes the source.
     */
    public final Task loadAlertTypes() {
        TaskCompletionSource source = new TaskCompletionSource<>();

        reportTypes = new ArrayList<>();

        l0.h0().collection("/global/alert_types/data").get().addOnCompleteListener(task -> loadReportTypes(source, task));

        return source.getTask();
    }

    public final void showSnackbar(String msg, int lengthLong) {
        l0.V0(rootView, msg, lengthLong).setAction("Action", null).show();
        rootView.setFitsSystemWindows(false);
    }

    public final void savePlace(String text, LatLng latLng, String type, String address) {
        // Points outside the city bounds are refused before anything is written.
        if (!mapBounds.contains(latLng)) {
            showSnackbar(getString(R.string.place_outside_bounds, cityConfig.getCityName()), 0);
            return;
        }
        if (cityConfig == null) {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_LONG).show();
            return;
        }

        System.out.println("place = [" + text + "]");

        // A non-null type is saved straight to the global saved_places collection. A null type
        // asks the user for a name and saves under the user's own places.
        if (type != null) {
            Map<String, Object> favPlace = new HashMap<>();
            favPlace.put("city_id", cityConfig.getCityId());
            favPlace.put("user_id", UalabeeUser.getInstance().getUserId());
            favPlace.put("location", new GeoPoint(latLng.latitude, latLng.longitude));
            favPlace.put("address", address);
            favPlace.put("type", type);

            // The id and name stay empty. Unlike the named branch, no Firestore id is copied back
            // after the write.
            selectedFavPlace = new FavPlace(
                    "",
                    "",
                    (GeoPoint) favPlace.get("location"),
                    cityConfig.getCityId(),
                    type,
                    address);

            System.out.println("favPlace = " + favPlace);

            // Home or work without routines: suggest creating one
            if ((type.equals("home") || type.equals("work"))
                    && UalabeeUser.getInstance().getRoutines().isEmpty()) {
                // Shown before the write is attempted, whatever its outcome.
                showRoutinesOnboardingDialog(getString(R.string.add_routine_suggestion_title),
                        new SpannableString(getString(R.string.add_routine_suggestion_desc)),
                        selectedFavPlace, type.equals("home"));
            }

            // A failed write reaches both the else branch and the failure listener.
            l0.h0().collection("/global/users/saved_places").add(favPlace).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    if (getSelectedFavPlace(MapsActivity.this) != null) {
                        selectFavPlace(MapsActivity.this, getSelectedFavPlace(MapsActivity.this));
                    }
                    showStatus(MapsActivity.this, getString(R.string.added_successfully), -1);
                    Bundle analytics = new Bundle();
                    if (UalabeeUser.getInstance().getLocation() != null){
                        analytics.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                        analytics.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                    }
                    analytics.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                    analytics.putString("user_gender", UalabeeUser.getInstance().getGender());
                    analytics.putString("user_id", UalabeeUser.getInstance().getUserId());
                    analytics.putString("place_type", type);
                    l0.O0(this, "add_fav_place", analytics);
                    l0.missionStep(this, "add_work_or_home");
                    getFavRecycler(MapsActivity.this).getLayoutManager().scrollToPosition(0);
                } else {
                    Log.e("MapsActivity", task.getException().toString(), task.getException());
                    FirebaseCrashlytics.getInstance().log(
                            "E/" + this.getClass().getName()
                                    + "MapsActivity.onComplete:Route: " + l0.k0());
                    FirebaseCrashlytics.getInstance().recordException(task.getException());

                }
            }).addOnFailureListener(e -> logFirebaseFailure(e));
        } else {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_set_place_name);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            dialog.show();
            final MaterialButton btnGuardar = dialog.findViewById(R.id.btnGuardar);
            MaterialButton btnCancelar = dialog.findViewById(R.id.btnCancelar);
            final EditText etNombre = dialog.findViewById(R.id.etNombre);
            // The suggested text is only a hint. Select-all lets a typed name replace any
            // prefilled text in one go.
            etNombre.setSelectAllOnFocus(true);
            etNombre.setHint(text);

            btnGuardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name falls back to the suggested text
                    if (etNombre.getText().toString().isEmpty()) {
                        // Then the name is trimmed. A whitespace-only entry like "   " is not
                        // empty here, trims to "", and nothing is saved, though the dialog still
                        // closes.
                        etNombre.setText(text);
                    }
                    etNombre.setText(etNombre.getText().toString().trim());
                    if (!etNombre.getText().toString().equals("")) {
                        // Type stays null and the suggested text becomes the address.
                        setSelectedFavPlace(MapsActivity.this, new FavPlace("", etNombre.getText().toString(), new GeoPoint(latLng.latitude, latLng.longitude), getCityConfig2(MapsActivity.this).getCityId(), null, text));
                        System.out.println("favPlace = " + getSelectedFavPlace(MapsActivity.this));
                        // Needs a signed-in Firebase user, because getCurrentUser() is
                        // dereferenced directly.
                        l0.h0().collection("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/places").add(getSelectedFavPlace(MapsActivity.this).toMap()).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                            @Override
                            public void onComplete(@NonNull Task<DocumentReference> task) {
                                if (task.isSuccessful()) {
                                    // Copies the Firestore-generated id onto the selected place,
                                    // so later edits can address that document.
                                    getSelectedFavPlace(MapsActivity.this).setId(task.getResult().getId());
                                    if (getSelectedFavPlace(MapsActivity.this) != null) {
                                        selectFavPlace(MapsActivity.this, getSelectedFavPlace(MapsActivity.this));
                                    }
                                    showStatus(MapsActivity.this, getString(R.string.added_successfully), -1);
                                    Bundle analytics = new Bundle();
                                    if (UalabeeUser.getInstance().getLocation() != null){
                                        analytics.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                        analytics.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                    }
                                    analytics.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                    analytics.putString("user_gender", UalabeeUser.getInstance().getGender());
                                    analytics.putString("user_id", UalabeeUser.getInstance().getUserId());
                                    analytics.putString("place_type", "other");
                                    l0.O0(MapsActivity.this, "add_fav_place", analytics);
                                } else {
                                    Log.e("MapsActivity", task.getException().toString(), task.getException());
                                    FirebaseCrashlytics.getInstance().log(
                                            "E/" + this.getClass().getName()
                                                    + "MapsActivity.onComplete:Route: " + l0.k0());
                                    FirebaseCrashlytics.getInstance().recordException(task.getException());

                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                Log.e("MapsActivity", "onFailure: Firebase", e);
                            }
                        });
                    }
                    dialog.dismiss();
                }
            });
            btnCancelar.setOnClickListener(v -> dismissDialog(dialog, v));

        }
        // Runs right away in both branches, even while the name dialog is still open.
        mScrollView.scrollTo(0, 0);
        bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public final void onNotifPrefsChecked(Task task) {
        if (task.isSuccessful() && (Boolean) task.getResult()) {
            // Notifications count as enabled when the preference was never written. They are off
            // only when it is explicitly false.
            if ((!prefs.contains(getString(R.string.pref_key_routine_notif_enable))
                    || prefs.getBoolean(getString(R.string.pref_key_routine_notif_enable), false))
                    && !UalabeeUser.getInstance().getRoutines().isEmpty()) {
                C.d.getTask().addOnCompleteListener(MapsActivity.this::onRoutinesLoaded);
            }
        }
    }

    public final void onPlaceSelected(FavPlace favPlace, CommonResult result) {
        // Only the key's presence matters; the stored false is never read. busStopAdapter.l()
        // therefore runs once, on the first home or work selection.
        if (!preferences.contains("first-time-show-shortcuts-places")
                && (favPlace.getType().equals("home") || favPlace.getType().equals("work"))) {
            preferences.edit().putBoolean("first-time-show-shortcuts-places", false).apply();
            busStopAdapter.l();
        }
        // Anonymous or signed-out users are sent to l0.o1 instead of using places.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
            // A place without coordinates is picked on the map first
            if (favPlace.getLocation().equals(new GeoPoint(0, 0))) {
                Intent intent = new Intent(this, PlacePickerActivity.class);
                intent.putExtra("extra-config-ciudad", cityConfig);
                intent.putExtra("extra-from-places", false);
                intent.putExtra("extra-place-type", favPlace.getType());
                try {
                    // The picked place comes back to onActivityResult with request code 5.
                    startActivityForResult(intent, 5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            mScrollView.scrollTo(0, 0);
            bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
            LatLng favPlaceLatLng = new LatLng(favPlace.getLocation().getLatitude(), favPlace.getLocation().getLongitude());
            // Any type other than "saved_place" or "home" is labeled as work.
            if (favPlace.getType().equals("saved_place")) {
                setLocationAddress(favPlace.getName());
            } else {
                if (favPlace.getType().equals("home")) {
                    setLocationAddress(getString(R.string.home));
                } else {
                    setLocationAddress(getString(R.string.work));
                }
            }
            FusedLocationProviderClient mFusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(this);

            // Either location permission allows reading the last fix. Without both, the preview
            // opens as if the lookup had failed.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                openSearchPreview(favPlace.getLatLng(), true, false);
            } else {
                // The listeners are tied to this activity, so they are dropped if it stops before
                // the lookup ends.
                mFusedLocationProviderClient.getLastLocation()
                        .addOnSuccessListener(this, location -> onLocationResult(favPlace, result, location))
                        .addOnFailureListener(this, failed -> onLocationFailed(favPlace, failed));
            }
        } else {
            l0.o1(this, false, true);
        }
    }

    public final void updateProfileUI() {
        if (l0.B1(this)) {
            appLastReview = UalabeeUser.getInstance().isAppLastReview();
            profileImage.setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
            avatarImage2.setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());

            Level level = null;
            // The level is matched by id in l0.k. An unknown id shows the raw level value instead
            // of a name.
            for (Level l : l0.k) {
                if (l.getId().equals(UalabeeUser.getInstance().getLevel())) {
                    level = l;
                    break;
                }
            }

            if (level != null) {
                levelText.setText(level.getName());
            } else {
                levelText.setText(UalabeeUser.getInstance().getLevel());
            }

            headerText.setText(String.valueOf(UalabeeUser.getInstance().getScore()));
            initUser().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(@NonNull Task task) {
                    // Runs when initUser finishes, whether it succeeded or failed.
                    getOverlayView2(MapsActivity.this).setVisibility(View.GONE);
                    getOverlayView(MapsActivity.this).setVisibility(View.VISIBLE);
                    // Profile setup pending and birthday timestamp less than 16 years ago
                    if ((UalabeeUser.getInstance().isInitProfileSetup() && (System.currentTimeMillis() - UalabeeUser.getInstance().getBirthdayTimestamp()) < Long.parseLong("504576000000"))) {
                        // 504576000000 ms is 5,840 days, which is 16 × 365, so leap days are not
                        // counted. A birthday in the future gives a negative difference and also
                        // passes.
                        startActivity(
                                new Intent(MapsActivity.this, CompleteProfileActivity.class)
                                        .putExtra("city-id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()))
                        );
                    }
                }
            });
        } else {
            profileImage.setActualImageResource(R.drawable.user_profile);
        }
    }

    public boolean isBottomSheetExpanded = false;


    public final void showRoutinesOnboardingDialog(String title, SpannableString description, FavPlace place, boolean newPlace){
        l0.U();
        // The onboarding dialog is only shown when enabled in remote config
        if (!FirebaseRemoteConfig.getInstance().getBoolean("show_routines_onboarding")) {
            return;
        }
        final Dialog verifyEmailDialog = new Dialog(this);
        verifyEmailDialog.setContentView(R.layout.dialog_chat_verify_email);
        verifyEmailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.transparent)));
        TextView verifyEmailTitle = verifyEmailDialog.findViewById(R.id.verify_email_title);
        verifyEmailTitle.setText(title);

        TextView verifyEmailDescription = verifyEmailDialog.findViewById(R.id.verify_email_description);
        verifyEmailDescription.setText(description);

        TextView resendButton = verifyEmailDialog.findViewById(R.id.resend_button);
        TextView cancelButton = verifyEmailDialog.findViewById(R.id.cancel_button);
        resendButton.setText(getString(R.string.edit_routine_suggestion_ok_button));
        cancelButton.setText(getString(R.string.later));
        cancelButton.setTextColor(ContextCompat.getColor(this, R.color.gray_text));

        resendButton.setOnClickListener(v -> {
            ArrayList<FavPlace> filteredList = new ArrayList<>();
            for (FavPlace fp : (ArrayList<FavPlace>) MapsActivity.retrieveListFromSharedPreferences(MapsActivity.this)) {
                // Places whose location equals GeoPoint(0, 0) on both coordinates are left out of
                // the list handed to routine setup.
                if (!fp.getLocation().equals(new GeoPoint(0, 0))) {
                    filteredList.add(fp);
                }
            }
            Intent intent = new Intent(MapsActivity.this, RoutinesSetupActivity.class);
            intent.putExtra("extra-fav-places", filteredList);
            intent.putExtra("extra-place", place);
            intent.putExtra("extra-place-type", newPlace);
            startActivity(intent);
            verifyEmailDialog.dismiss();
            MapsActivity.setStopSelected(MapsActivity.this, false);
        });

        // Both buttons dismiss the dialog and clear the stop selection, so neither path leaves a
        // stop selected.
        cancelButton.setOnClickListener(v -> {
            verifyEmailDialog.dismiss();
            MapsActivity.setStopSelected(MapsActivity.this, false);
        });

        isBottomSheetExpanded = true;
        verifyEmailDialog.show();
    }

    public final void loadDataInBackground()
    {
        if(pendingTask == null)
        {
            loadConfigAndReports();
        }
        // The route wait starts on a new thread on every call, even when a task is already
        // pending.
        new Thread(this::awaitRouteTask).start();
    }

    public final void selectReportType(ReportType reportType) {
        // Clearing every entry first leaves exactly one selection; if reportType is not in the
        // list, none of the listed types stays selected.
        for (ReportType type : (ArrayList<ReportType>) reportTypes) {
            type.setSelected(false);
        }
        reportType.setSelected(true);
        ((W0) alertTypesRecycler.getAdapter()).d(reportTypes);
        // Several rows can change at once, so the whole list is refreshed.
        alertTypesRecycler.getAdapter().notifyDataSetChanged();
    }

    public final void addStopToList(Boolean[] boo, Stop stop, View view) {
        // Writing through the one-element array sets the caller's flag.
        boo[0] = false;
        // blockedItems starts as null, so it must be assigned before this runs.
        blockedItems.add(stop);
        // Sorting after each insert keeps the list ordered; Stop must be Comparable or this throws
        // ClassCastException.
        Collections.sort(blockedItems);
        placesAdapter.notifyDataSetChanged();
        busStopAdapter.notifyDataSetChanged();
    }

    public final void fetchChatWarningLevels() {
        l0.h0().collection("/global/maintenance/chat_warning_levels")
                .get().addOnCompleteListener(this::loadWarningLevels);
    }

	public static String lastUsedDestinationPrefKey = "pref-last-used-destination";
	public View auxiliaryView;
	public View bottomNavView;
	public Dialog currentDialog;
	public JSONArray loadedJsonArray;
	public TextView countText2;
	public JSONArray extraJsonArray;
	public SharedPreferences secondaryPreferences;
	public String pendingText;
	public ExtendedFloatingActionButton fab;
	public g0 favPlacesSheetAdapter;
	public RelativeLayout containerLayout;
	public boolean firstResume = true;
	public CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
	public ArrayList<ReportType> reportTypes = new ArrayList<>();
	public final ArrayList itemList = new ArrayList<>();
	public boolean handled = false;
	public boolean requested = false;

	// Shows the details card of a user report; loads the report types first when none are loaded yet.
	public final void showUserReport(UserReport report, Marker marker) {
		G.Companion.F(true);
		// With no report types loaded, nothing below runs here; showUserReportDetails is started
		// on a new thread and this call returns.
		if (reportTypes == null || reportTypes.size() < 1) {
			new Thread(() -> {
				showUserReportDetails(report, marker);
			}).start();
			return;
		}

		// The two main FABs are made visible only once cameraPaddingSet is true.
		if (cameraPaddingSet) {
			addReportFab.setVisibility(View.GONE);

			fab.setVisibility(View.VISIBLE);
			fabSecondary.setVisibility(View.VISIBLE);
		}

		// Static, so the flag is shared by every instance of this activity.
		fullScreenMode = true;

		// Top padding equal to the sheet height moves the map's visible center below the sheet. It
		// is set before the camera move so the marker is centered in the uncovered area.
		googleMap.setPadding(0,  (int) alertDetailsSheet.getHeight(), 0, 0);

		bottomPanelLayout.setVisibility(View.GONE);

		View view = findViewById(R.id.mask_top_fixed_space);
		ViewGroup.LayoutParams params = view.getLayoutParams(); //Value is in pixels
		// The mask spacer gets the same pixel height as the map padding so the two stay aligned.
		params.height = (int) alertDetailsSheet.getHeight();
		view.setLayoutParams(params);

		moveCameraTo(MapAction.SHOW_USER_REPORT, marker.getPosition(), 0, null);

		bottomNavView.animate().alpha(1).setDuration(200).start();
		alertDetailsSheet.setVisibility(View.VISIBLE);
		// The sheet starts shifted up by its own height, fully above its final place, and slides
		// down to 0.
		alertDetailsSheet.setTranslationY(alertDetailsSheet.getHeight() * -1);
		alertDetailsSheet.animate().setInterpolator(new AnticipateOvershootInterpolator()).translationY(0).setDuration(500).start();
		fab.animate().scaleX(0f).scaleY(0).alpha(0);
		// A peek height of 0 hides the collapsed bottom sheet while the report card is open.
		bottomSheetBehavior2.setPeekHeight(0, true);

		countText2.setOnClickListener(view2 -> openUserProfile(report, view2));

		String reportType = "", reportIcon = "";

		// No break: if several types match, the last one wins. If none match, the name and icon
		// stay empty strings.
		for (ReportType type : reportTypes) {
			if (type.getId().equals(report.getReportType())) {
				reportType = type.getName();
				reportIcon = type.getIconUrl();
			}
		}

		etaText.setText(reportType);
		addressText.setText(report.getAddress());
		countText2.setText(Html.fromHtml(getString(R.string.report_by_attr, new PrettyTime().format(new Date(report.getCreatedAt())), report.getUserNickname())));
		// The report text row is shown only for a non-null, non-empty text.
		if (report.getReportText() != null && (!report.getReportText().isEmpty() || !report.getReportText().equals(""))) {
			countText.setText(report.getReportText());
			countText.setVisibility(View.VISIBLE);
		} else {
			countText.setVisibility(View.GONE);
		}

		backgroundImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The literal string "null" counts as no picture, same as null or empty. Without a
				// picture this click does nothing.
				if (report.getReportPictureUrl() != null && !report.getReportPictureUrl().isEmpty() && !report.getReportPictureUrl().equals("null")) {
					List<String> urls = new ArrayList<>();

					urls.add(report.getReportPictureUrl());

					View view = LayoutInflater.from(MapsActivity.this).inflate(R.layout.report_image_layout, null);

					TextView title = view.findViewById(R.id.title);
					TextView subtitle = view.findViewById(R.id.subtitle);

					title.setText(report.getAddress());
					subtitle.setText(new PrettyTime().format(new Date(report.getCreatedAt())));

					com.stfalcon.frescoimageviewer.a imageViewer = new com.stfalcon.frescoimageviewer.a.c(MapsActivity.this, urls)
							.x(0)
							.r(false)
							.p(true)
							.t(R.color.black)
							.o(true)
							.w(view)
							.y();

					// The inflated header is handed to the viewer builder; its back arrow closes
					// the viewer.
					view.findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							imageViewer.onDismiss();
						}
					});
				}
			}
		});

		// With a photo, the photo fills the background and the type icon goes in the avatar.
		// Without one, the type icon fills the background and the avatar is hidden.
		if (report.getReportPictureUrl() != null && !report.getReportPictureUrl().isEmpty() && !report.getReportPictureUrl().equals("null")) {
			backgroundImage.setImageURI(report.getReportPictureUrl());
			avatarImage.setImageURI(reportIcon);
			avatarImage.setVisibility(View.VISIBLE);
		} else {
			backgroundImage.setImageURI(reportIcon);
			avatarImage.setVisibility(View.GONE);
		}

		LinearLayout routesContainer = (LinearLayout) findViewById(R.id.affected_routes_container);

		report.getAffectedRoutesJsonArray();

		// The affected routes section is shown only when the report lists at least one route.
		if (!report.getAffectedRoutesJsonArray().isEmpty()) {
			routesContainer.setVisibility(View.VISIBLE);

			com.microsoft.clarity.N4.g adapter = new com.microsoft.clarity.N4.g(report.getAffectedRoutesJsonArray(), true);

			affectedRoutesList.setAdapter(adapter);
		} else {
			routesContainer.setVisibility(View.GONE);
		}

		// All three controls start disabled or hidden at scale 0 and are animated in after the
		// Firestore reads finish.
		cardContainer.setEnabled(false);

		cardContainer.setScaleX(0);
		cardContainer.setScaleY(0);
		cardContainer.setAlpha(0f);

		cardStop.setScaleX(0);
		cardStop.setScaleY(0);
		cardStop.setAlpha(0f);

		confirmButton.setScaleX(0);
		confirmButton.setScaleY(0);
		confirmButton.setAlpha(0f);

		if (!getResources().getBoolean(R.bool.show_share_buttons)) {
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			confirmButton.setVisibility(View.INVISIBLE);
		} else {
			confirmButton.setVisibility(View.VISIBLE);
		}

		cardStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (l0.B1(MapsActivity.this)) {
					Intent intent = new Intent(MapsActivity.this, ChatActivity.class);
					intent.putExtra("city-id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
					intent.putExtra("extra-config-ciudad", getCityConfig2(MapsActivity.this));

					intent.putExtra("custom-title", report.getAddress());
					// Chat messages for a report live under that report's own document.
					intent.putExtra("custom-messages-path", "/global/maintenance/alerts/" + report.getId() + "/" + "messages");

					startActivity(intent);
				} else {
					l0.o1(MapsActivity.this, false, true);
				}
			}
		});

		favoritesContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When C.Companion.U() is false, the update request dialog is shown and nothing is
				// flagged.
				if (!C.Companion.U()) {
					Q0.Companion.a().show(getSupportFragmentManager(), "update_app_request");
					return;
				}

				if (!l0.B1(MapsActivity.this)) {
					l0.o1(MapsActivity.this, false, true);
					return;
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
				bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));

				bundle.putString("reason", "bad_info");

				bundle.putString("report_id", report.getId());
				bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
				bundle.putString("report_status_name", report.getStatusName());
				bundle.putString("report_status_reason", report.getReason());
				bundle.putString("report_address", report.getAddress());
				bundle.putString("report_duration", report.getDuration());
				bundle.putString("report_type", report.getReportType());
				bundle.putString("report_user_nickname", report.getUserId());
				bundle.putLong("report_creation_time", report.getCreatedAt());
				bundle.putDouble("report_lat", report.getLat());
				bundle.putDouble("report_lng", report.getLng());

				// This event is logged when the dialog opens, with reason "bad_info", even if the
				// user then picks "inappropriate", which logs a second event.
				l0.O0(MapsActivity.this, "flag_user_report", bundle);

				Dialog dialog = new Dialog(MapsActivity.this);

				dialog.setContentView(R.layout.dialog_user_report_flag);

				dialog.show();

				dialog.findViewById(R.id.bad_info).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();

						Map<String, Object> logData = new HashMap<>();

						logData.put("timestamp", FieldValue.serverTimestamp());

						logData.put("user_id", UalabeeUser.getInstance().getUserId());
						logData.put("nickname", UalabeeUser.getInstance().getNickname());
						logData.put("display_name", UalabeeUser.getInstance().getDisplayName());
						logData.put("app_version", a.a);

						if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
							logData.put("profile_picture", FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
						}

						// Keyed by the user id, so a user holds at most one disapproval per report
						// and a repeated flag overwrites it.
						String logPath = "global/maintenance/alerts/" + report.getId() + "/disapprovals/" + UalabeeUser.getInstance().getUserId();

						l0.h0().document(logPath).set(logData).addOnCompleteListener(new OnCompleteListener() {
							@Override
							public void onComplete(@NonNull Task task) {
								Toast.makeText(MapsActivity.this, R.string.flagged_thanks, Toast.LENGTH_SHORT).show();

								refreshLists(MapsActivity.this);
							}
						});
					}
				});

				dialog.findViewById(R.id.inappropriate).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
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

						bundle.putString("reason", "inappropriate");

						bundle.putString("report_id", report.getId());
						bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
						bundle.putString("report_status_name", report.getStatusName());
						bundle.putString("report_status_reason", report.getReason());
						bundle.putString("report_address", report.getAddress());
						bundle.putString("report_duration", report.getDuration());
						bundle.putString("report_type", report.getReportType());
						bundle.putString("report_user_nickname", report.getUserId());
						bundle.putLong("report_creation_time", report.getCreatedAt());
						bundle.putDouble("report_lat", report.getLat());
						bundle.putDouble("report_lng", report.getLng());

						l0.O0(MapsActivity.this, "flag_user_report", bundle);

						dialog.dismiss();

						Map<String, Object> logData = new HashMap<>();

						logData.put("timestamp", FieldValue.serverTimestamp());

						logData.put("user_id", UalabeeUser.getInstance().getUserId());
						logData.put("nickname", UalabeeUser.getInstance().getNickname());
						logData.put("display_name", UalabeeUser.getInstance().getDisplayName());
						logData.put("app_version", a.a);

						if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
							logData.put("profile_picture", FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
						}

						// Also keyed by user id: one inappropriate flag per user per report.
						String logPath = "global/maintenance/alerts/" + report.getId() + "/inappropriate_flags/" + UalabeeUser.getInstance().getUserId();

						l0.h0().document(logPath).set(logData).addOnCompleteListener(new OnCompleteListener() {
							@Override
							public void onComplete(@NonNull Task task) {
								Toast.makeText(MapsActivity.this, R.string.flagged_thanks, Toast.LENGTH_SHORT).show();

								refreshLists(MapsActivity.this);
							}
						});
					}
				});
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!l0.B1(MapsActivity.this)) {
					l0.o1(MapsActivity.this, false, true);
					return;
				}

				// The progress bar is made visible here and is not hidden in this method.
				getProgressBar(MapsActivity.this).setVisibility(View.VISIBLE);

				Bundle bundle = new Bundle();

				bundle.putString("report_id", report.getId());
				bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
				bundle.putString("report_status_name", report.getStatusName());
				bundle.putString("report_status_reason", report.getReason());
				bundle.putString("report_address", report.getAddress());
				bundle.putString("report_duration", report.getDuration());
				bundle.putString("report_type", report.getReportType());
				bundle.putString("report_user_nickname", report.getUserId());
				bundle.putLong("report_creation_time", report.getCreatedAt());
				bundle.putDouble("report_lat", report.getLat());
				bundle.putDouble("report_lng", report.getLng());
				bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));

				if (UalabeeUser.getInstance().getLocation() != null) {
					bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
					bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
				}

				bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
				bundle.putString("user_gender", UalabeeUser.getInstance().getGender());

				bundle.putString("user_id", UalabeeUser.getInstance().getUserId());

				l0.O0(MapsActivity.this, "share_user_report", bundle);

				String startName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();

				// Falls back to the app nickname when the signed-in account has no display name.
				if (startName == null) {
					startName = UalabeeUser.getInstance().getNickname();
				}

				String desc = getString(R.string.share_report_description, getString(R.string.app_name));

				// Reports with a status id above 0 get the validated-report description instead of
				// the default one.
				if (report.getStatusId() > 0) {
					desc = getString(R.string.share_validated_report_desc);
				}

				String url = "https://" + getString(R.string.deep_link_host) + "/user_reports/" + report.getId() + "?invitedby=" + UalabeeUser.getInstance().getUserId() + "&referrerName=" + Uri.encode(startName) + "&logEvent=share_user_report";

				String title = getString(R.string.report_of_address, report.getReportText(), report.getAddress());
				String subject = getString(R.string.report_of_address, report.getUserDisplayName(), new PrettyTime().format(new Date(report.getCreatedAt())));

				l0.l1(url, title, subject, getString(R.string.share_report_title), desc, report.getIconUrl(), MapsActivity.this, true, true);
			}
		});

		l0.h0().document("global/maintenance/alerts/" + report.getId()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
			@Override
			public void onComplete(@NonNull Task<DocumentSnapshot> task) {
				// Each count stays 0 when the document is missing, lacks the field, or holds null
				// there.
				long disapprovalCount = 0;
				long approvalCount = 0;
				long messageCount = 0;

				if (task.isSuccessful()) {
					if (task.getResult() != null && task.getResult().exists()) {
						if (task.getResult().contains("message_count") && task.getResult().getLong("message_count") != null) {
							messageCount = task.getResult().getLong("message_count");
						}

						if (task.getResult().contains("approval_count") && task.getResult().getLong("approval_count") != null) {
							approvalCount = task.getResult().getLong("approval_count");
						}

						if (task.getResult().contains("disapproval_count") && task.getResult().getLong("disapproval_count") != null) {
							disapprovalCount = task.getResult().getLong("disapproval_count");
						}

						if (task.getResult().contains("disapproval_count") && task.getResult().getLong("inappropriate_flags_count") != null) {
							disapprovalCount = task.getResult().getLong("inappropriate_flags_count");
						}
					}

					// The message count goes into the view returned by getCityNameView and the
					// approval count into the one from getTitleView.
					getCityNameView(MapsActivity.this).setText(String.valueOf(messageCount));

					getTitleView(MapsActivity.this).setText(String.valueOf(approvalCount));

					// The two cards are revealed only inside this nested callback, so if the
					// report read fails they stay at scale 0 and alpha 0.
					l0.h0().document("global/maintenance/alerts/" + report.getId() + "/approvals/" + UalabeeUser.getInstance().getUserId()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
						@Override
						public void onComplete(@NonNull Task<DocumentSnapshot> task) {
							// The author of the report never gets the card enabled, so nobody can
							// validate their own report.
							if (!report.getUserId().equals(UalabeeUser.getInstance().getUserId())) {
								if (task.isSuccessful() && task.getResult() != null) {
									if (task.getResult().exists()) {
										getStatusText2(MapsActivity.this).setText(R.string.validated);
										getPhotoView(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.green_complete));
									} else {
										getStatusText2(MapsActivity.this).setText(R.string.validate);
										getPhotoView(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.black));

										getFirstCard(MapsActivity.this).setEnabled(true);
									}
								} else {
									getStatusText2(MapsActivity.this).setText(R.string.validate);
									getPhotoView(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.black));

									getFirstCard(MapsActivity.this).setEnabled(true);
								}
							} else {
								getFirstCard(MapsActivity.this).setEnabled(false);
							}

							getFirstCard(MapsActivity.this).animate().setInterpolator(new AnticipateOvershootInterpolator()).alpha(1).scaleX(1).scaleY(1).setDuration(1000).start();
							getSecondCard(MapsActivity.this).animate().setInterpolator(new AnticipateOvershootInterpolator()).alpha(1).scaleX(1).scaleY(1).setDuration(1000).start();
						}
					});
				}

				// approvalCount is reassigned above, so it is not effectively final; this copy
				// lets the anonymous click listener below capture it.
				long finalApprovalCount = approvalCount;

				// The share button is revealed whether or not the report read succeeded.
				getActionButton(MapsActivity.this).animate().setInterpolator(new AnticipateOvershootInterpolator()).alpha(1).scaleX(1).scaleY(1).setDuration(1000).start();

				// A disabled view does not fire onClick, so this runs only after the approval
				// lookup enabled the card.
				getFirstCard(MapsActivity.this).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!C.Companion.U()) {
							Q0.Companion.a().show(getSupportFragmentManager(), "update_app_request");
							return;
						}

						if (!l0.B1(MapsActivity.this)) {
							l0.o1(MapsActivity.this, false, true);
							return;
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
						bundle.putString("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));

						bundle.putString("report_id", report.getId());
						bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
						bundle.putString("report_status_name", report.getStatusName());
						bundle.putString("report_status_reason", report.getReason());
						bundle.putString("report_address", report.getAddress());
						bundle.putString("report_duration", report.getDuration());
						bundle.putString("report_type", report.getReportType());
						bundle.putString("report_user_nickname", report.getUserId());
						bundle.putLong("report_creation_time", report.getCreatedAt());
						bundle.putDouble("report_lat", report.getLat());
						bundle.putDouble("report_lng", report.getLng());

						l0.O0(MapsActivity.this, "validate_user_report", bundle);

						Map<String, Object> logData = new HashMap<>();

						logData.put("timestamp", FieldValue.serverTimestamp());

						logData.put("user_id", UalabeeUser.getInstance().getUserId());
						logData.put("nickname", UalabeeUser.getInstance().getNickname());
						logData.put("display_name", UalabeeUser.getInstance().getDisplayName());
						logData.put("app_version", a.a);

						if (FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
							logData.put("profile_picture", FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
						} else {
							// Unlike the flag documents, which omit the key, approvals always
							// carry profile_picture, empty when the account has no photo.
							logData.put("profile_picture", "");
						}

						// Same path as the lookup above, keyed by user id. A second validation
						// overwrites the one document instead of adding another.
						String logPath = "global/maintenance/alerts/" + report.getId() + "/approvals/" + UalabeeUser.getInstance().getUserId();

						l0.h0().document(logPath).set(logData).addOnCompleteListener(new OnCompleteListener() {
							@Override
							public void onComplete(@NonNull Task task) {
								getStatusText2(MapsActivity.this).setText(R.string.validated);
								getPhotoView(MapsActivity.this).setColorFilter(ContextCompat.getColor(MapsActivity.this, R.color.green_complete));

								// The shown count is the value read when the card opened plus one,
								// not a fresh read: a stored count of 4 shows as 5 after this
								// write.
								getTitleView(MapsActivity.this).setText(String.valueOf(finalApprovalCount + 1));
							}
						});
					}
				});
			}
		});

		Bundle bundle = new Bundle();

		bundle.putString("report_id", report.getId());
		bundle.putString("report_status_id", String.valueOf(report.getStatusId()));
		bundle.putString("report_status_name", report.getStatusName());
		bundle.putString("report_status_reason", report.getReason());
		bundle.putString("report_address", report.getAddress());
		bundle.putString("report_duration", report.getDuration());
		bundle.putString("report_type", report.getReportType());
		bundle.putString("report_user_nickname", report.getUserId());
		bundle.putLong("report_creation_time", report.getCreatedAt());
		bundle.putDouble("report_lat", report.getLat());
		bundle.putDouble("report_lng", report.getLng());
		bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));

		if (UalabeeUser.getInstance().getLocation() != null) {
			bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
			bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
		}

		bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
		bundle.putString("user_gender", UalabeeUser.getInstance().getGender());

		bundle.putString("user_id", UalabeeUser.getInstance().getUserId());

		// Logged every time a report's details are shown.
		l0.O0(MapsActivity.this, "check_user_report_details", bundle);

		myLocationFab.setVisibility(View.GONE);
		fabSecondary.setVisibility(View.GONE);
		findViewById(R.id.home_bottom_navigation).setVisibility(View.GONE);
		// Cleared once the card is built, so the pending report id is used only once.
		selectedReportId = null;
	}


    public final ArrayList<Marker> markers = new ArrayList<>();
    public final ArrayList<Marker> stopMarkers = new ArrayList<>();
    public CancellationTokenSource cancellationSource2 = new CancellationTokenSource();
    /**
     * The last action accepted by moveCameraTo; it is compared on the next call.
     */
    public MapAction cameraMode;
    public final ArrayList<Marker> markers2 = new ArrayList<>();

    public final ArrayList<Marker> pendingMarkers = new ArrayList<>();
    public ArrayList<Stop> blockedItems = null;

    public Dialog feedbackDialog;

    /**
     * A source is cancelled only while its task is still running. The initial placeholder tasks
     * never complete, so until they are replaced this cancels both sources. A cancelled source
     * stays cancelled.
     */
    public final void cancelPendingTasks() {
        if (loadTask != null && !loadTask.isComplete()) {
            cancellationSource.cancel();
        }
        if (locationTask != null && !locationTask.isComplete()) {
            cancellationSource2.cancel();
        }
    }

    public final void collapseStopSheet() {
        bottomNavView.animate().alpha(0).start();
        alertDetailsSheet.animate().translationY(-1 * alertDetailsSheet.getHeight()).setListener(new AlertSheetHideListener(this));
        fabRoute.animate().scaleX(1f).scaleY(1f).alpha(1f);
        // The peek height is changed only while camera padding has not been set.
        if (!cameraPaddingSet) {
            float bottomPaddingPx = l0.I(bottomPaddingDp, this);
            int bottomNavHeight = findViewById(R.id.home_bottom_navigation).getHeight();
            // The sum is truncated to an int. For example, a 56 px bar plus 42.5 px of padding
            // gives 98.
            int heightSum = (int) (bottomNavHeight + bottomPaddingPx);
            bottomSheetBehavior2.setPeekHeight(heightSum, true);
        }
    }

    public final void removeFavoriteIfNotUndone(Boolean[] isGoodToRemoveInfo, Stop stop) {
        // The flag is read when the delayed call runs, so an undo made earlier prevents the
        // deletion.
        if (isGoodToRemoveInfo[0]) {
            C.Companion companion = C.Companion;
            companion.A(cityConfig, stop, this);
        }
    }

    public void addAdMarkers(ArrayList<Ad> adsFull, JSONArray response) {
        // With no map, the method returns before it stores adList or reads the rotation time.
        if (googleMap == null) {
            return;
        }
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject adSizeJson = response.getJSONObject(i);
                // The last entry that matches the stop-details ad type wins. Entries that fail to
                // parse are skipped without stopping the loop.
                if (adSizeJson.getInt("ad_type_id") == getResources().getInteger(R.integer.ad_id_stop_details)) {
                    adRotationMillis = adSizeJson.getInt("rotation_time");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.adList = adsFull;
        System.out.println("adsFull = " + adsFull);
        for (Ad ad : adsFull) {
            if (ad.getMarkers() != null) {
                for (AdMarker adMarker : ad.getMarkers()) {
                    // Only ad markers without a map marker get one, so calling this again with the
                    // same ads adds no duplicates.
                    if (adMarker.getMarker() == null) {
                        // Created hidden. The AdMarker is stored as the tag, and the new marker is
                        // kept both on the AdMarker and in adMarkers.
                        Marker adMarkerMarker = googleMap.addMarker(new MarkerOptions()
                                .position(adMarker.getPosition())
                                .title(adMarker.getName())
                                .snippet(adMarker.getDescription())
                                .zIndex(1)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromBitmap(l0.a0(this, R.drawable.ic_ad)))
                                .visible(false));
                        adMarkerMarker.setTag(adMarker);
                        adMarker.setMarker(adMarkerMarker);
                        adMarkers.add(adMarkerMarker);
                    }
                }
            }
        }
    }

    public final void showRoutesShowcase() {
        MenuItem routesOption = bottomNav.getMenu().findItem(R.id.routes_option);
        View routesOptionView = bottomNav.findViewById(routesOption.getItemId());
        SpannableString spannedText = getShowcaseText(0);
        new MaterialShowcaseView.d(this).r(routesOptionView)
                .m(getResources().getString(R.string.understood))
                .h(1)
                .e(false)
                .i(0,80, 0, 120)
                .j(130, 40, 130, 40)
                .k(18.0f)
                .f(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_button_outline_black, null))
                .g(getResources().getColor(R.color.dismiss_button_onboarding))
                .o(80)
                .b(spannedText)
                .c(getResources().getColor(R.color.white))
                .q(getResources().getColor(R.color.black_90))
                .d(2500)
                .t()
                .l(true).n(getResources().getColor(R.color.white)).p(new com.microsoft.clarity.e8.b() {
            @Override
            public void a(MaterialShowcaseView materialShowcaseView) {
            }

            @Override
            public void b(MaterialShowcaseView materialShowcaseView) {
                l0.O0(MapsActivity.this, "showcase_shown_step_routes", C.Companion.G(MapsActivity.getCityConfig(MapsActivity.this)));
                // Dismissing the routes step logs it with the city data and then calls initMap.
                MapsActivity.initMap(MapsActivity.this);
            }
        }).s();
    }

    public final void requestLastLocation2() {
        try {
            int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Both fine and coarse permission must be granted. With only coarse granted, no
            // location is requested.
            if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                l0.j0(this).addOnCompleteListener(this::handleLocationResult);
            }
        } catch (Exception e) {
            // Failures are reported to Crashlytics and not rethrown.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public final void sendAppReview(int score, View view) {
        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
        bundle.putInt("score", score);
        // Both events are logged with the same bundle.
        l0.O0(this, "app_review", bundle);
        l0.O0(this, "send_good_review", bundle);
        Map<String, Object> feedbackLog = new HashMap<>();
        feedbackLog.put("feedback", "");
        feedbackLog.put("user_id", UalabeeUser.getInstance().getUserId());
        feedbackLog.put("os", "Android");
        feedbackLog.put("os_version", Build.VERSION.SDK_INT);
        feedbackLog.put("os_version_name", Build.VERSION.RELEASE);
        feedbackLog.put("app_version", com.microsoft.clarity.L4.a.a);
        feedbackLog.put("score", score);
        String[] typeSubtype = {"app_review", "app_review"};
        feedbackLog.put("type", typeSubtype[0]);
        feedbackLog.put("current_city_id", cityConfig.getCityId());
        feedbackLog.put("current_city", cityConfig.getCityName());
        feedbackLog.put("timestamp", FieldValue.serverTimestamp());
        feedbackLog.put("subtype", typeSubtype[1]);
        DocumentReference currentDocumentObj = l0.h0().collection("feedback").document();
        currentDocumentObj.set(feedbackLog);
        UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "app_scoring_sent", "true");
        long currentMillis = new Date().getTime();
        FirebaseAnalytics.getInstance(this).setUserProperty("app_scoring_sent_at", String.valueOf(currentMillis));
        UalabeeUser.userPropsBundle.putLong("app_scoring_sent_at", currentMillis);
        com.amplitude.api.Amplitude.getInstance().setUserProperties(l0.A(UalabeeUser.userPropsBundle));
        String appId = getPackageName();
        try {
            // Opens the store app. If nothing handles market URIs, it falls back to the store web
            // page inside WebViewActivity.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException e) {
            Intent browserIntent = new Intent(this, WebViewActivity.class);
            String url = "https://play.google.com/store/apps/details?id=" + appId;
            browserIntent.putExtra("url", url);
            startActivity(browserIntent);
        }
        // alertDialog must exist before this is called.
        alertDialog.dismiss();
    }

    public final void removeFavorite(Stop stop) {
        // Nothing happens while blockedItems is null, not even the snackbar.
        if (blockedItems != null) {
            // A single-element array lets the undo action and the delayed removal share one
            // mutable flag.
            final Boolean[] isGoodToRemoveInfo = {true};
            blockedItems.remove(stop);
            placesAdapter.notifyDataSetChanged();
            busStopAdapter.notifyDataSetChanged();
            Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), "Favorito (" + stop.getStopName() + ") eliminado", Snackbar.LENGTH_SHORT);
            snackbar.setAction(getString(R.string.undo), view -> addStopToList(isGoodToRemoveInfo, stop, view));
            snackbar.setDuration(3000);
            bottomSheetFragment.dismiss();
            snackbar.show();

            // Create a new Handler and specify the code to be executed after 3 seconds
            Handler handler = new Handler();
            // The stop leaves the lists at once, but the stored favorite is deleted only if the
            // flag is still true after 3000 ms. Clearing the flag before then keeps the favorite.
            // The delay matches the snackbar duration.
            handler.postDelayed(() -> removeFavoriteIfNotUndone(isGoodToRemoveInfo, stop), 3000);
        }
    }

    /**
     * Returns a task that fails, without moving the camera, when the map is null, when the target
     * and zoom already match and no bounds are given (except for CENTER_IN_MY_LOCATION), or while
     * the onboarding hold is active. A null latLng keeps the current target, and a zoom of 0 keeps
     * the current zoom.
     */
    public final Task moveCameraTo(MapAction movedBy, LatLng latLng, float zoomLevel, CameraUpdate stopBounds) {
        TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
        if (googleMap == null) {
            taskCompletionSource.trySetException(new Exception("Map is null"));
            return taskCompletionSource.getTask();
        }
        if (latLng == null) {
            latLng = googleMap.getCameraPosition().target;
        }
        if (zoomLevel == 0) {
            zoomLevel = googleMap.getCameraPosition().zoom;
        }
        // CENTER_IN_MY_LOCATION is exempt, so a repeated request still recenters when the camera
        // is already there.
        if (googleMap.getCameraPosition().target.equals(latLng) && googleMap.getCameraPosition().zoom == zoomLevel && stopBounds == null && movedBy != MapAction.CENTER_IN_MY_LOCATION) {
            taskCompletionSource.trySetException(new Exception("Camera is already set to the given position and zoom"));
            return taskCompletionSource.getTask();
        }
        // Camera moves wait until the onboarding showcase has been shown
        if (!prefs.getBoolean("pref-key-showcase-shown", false) && movedBy != MapAction.SHOWCASE_STOP) {
            // The hold applies only while the remote config value is exactly "C". SHOWCASE_STOP is
            // exempt so the onboarding's own camera moves can run.
            if ("C".equals(FirebaseRemoteConfig.getInstance().getString("show_onboarding_showcase"))) {
                taskCompletionSource.trySetException(new Exception("Showcase is not shown"));
                return taskCompletionSource.getTask();
            }
        }
        if (cameraMode == movedBy && googleMap.getCameraPosition().target == latLng) {
            taskCompletionSource.trySetException(new Exception("Camera is already set to the given position and zoom"));
            return taskCompletionSource.getTask();
        }
        // The mode is recorded before the switch, so it changes even for actions that complete at
        // once.
        cameraMode = movedBy;
        switch (movedBy){
            case CENTER_IN_MY_LOCATION:
                G.Companion.j(this);
                taskCompletionSource.trySetResult(null);
                break;
            case SHOW_USER_REPORT:
                // Zooms in to 16.5 when the camera is farther out, but keeps a closer zoom. For
                // example, zoom 14 becomes 16.5, while 18 stays 18.
                if (googleMap.getCameraPosition().zoom < 16.5) {
                    CameraUpdate c = CameraUpdateFactory.newLatLngZoom(latLng, 16.5f);
                    googleMap.animateCamera(c, 750, null);
                } else {
                    CameraUpdate c = CameraUpdateFactory.newLatLng(latLng);
                    googleMap.animateCamera(c, 750, null);
                }
                taskCompletionSource.trySetResult(null);
                break;
            case CENTER_ON_ADDRESS:
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel), 750, null);
                taskCompletionSource.trySetResult(null);
                break;
            case RETURN_USER_TO_DEFAULT_MAP_CENTER:
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                taskCompletionSource.trySetResult(null);
                break;
            case SHOWCASE_STOP:
                CameraPosition position = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(zoomLevel)
                        .build();
                // Only SHOWCASE_STOP completes its task after the animation ends, whether it
                // finished or was cancelled. Every other case completes as soon as the move
                // starts, so listeners must not expect the camera to be in place yet.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 750, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        taskCompletionSource.trySetResult(null);
                    }

                    @Override
                    public void onFinish() {
                        taskCompletionSource.trySetResult(null);
                    }
                });
                break;
            case SEND_USER_REPORT:
                // Only the zoom changes here; latLng is not used.
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
                taskCompletionSource.trySetResult(null);
                break;
            case ALERT:
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel), 750, null);
                taskCompletionSource.trySetResult(null);
                break;
            case REFILL_SPOTS:
                // This is the only action that uses stopBounds, so it must be non-null here.
                googleMap.animateCamera(stopBounds, 750, null);
                taskCompletionSource.trySetResult(null);
                break;
            default:
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel), 750, null);
                taskCompletionSource.trySetResult(null);
        }
        return taskCompletionSource.getTask();
    }

    public final void showStopShowcase(LatLng currentLatLng) {
        final MarkerOptions stopMarker = new MarkerOptions();
        stopMarker.position(currentLatLng);
        stopMarker.zIndex(2);
        stopMarker.anchor(.5f, .5f);
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.stop_marker);
        // The marker size scales with defaultZoom. For example, a defaultZoom of 40 gives 32
        // before conversion.
        float sizeInDp = defaultZoom * 0.8f;
        int px = l0.o0(l0.I(sizeInDp, this), this);
        Bitmap smallMarker = Bitmap.createScaledBitmap(b, px, px, false);
        stopMarker.icon(BitmapDescriptorFactory.fromBitmap(smallMarker));
        Marker currentStopMarker = googleMap.addMarker(stopMarker);
        currentStopMarker.setTag("stop_showcase");
        currentStopMarker.setZIndex(8);
        currentStopMarker.setVisible(true);
        LatLng stopMarkerPosition = currentStopMarker.getPosition();
        moveCameraTo(MapAction.SHOWCASE_STOP, stopMarkerPosition, 17, null).addOnCompleteListener(new OnCompleteListener(){
            @Override
            public void onComplete(Task task) {
                // If moveCameraTo rejects the move, the stop showcase is not shown.
                if (task.isSuccessful()) {
                    SpannableString spannedText = MapsActivity.getStopLabel(MapsActivity.this, 2);
                    Point clickedPixelPoint = MapsActivity.getGoogleMap(MapsActivity.this).getProjection().toScreenLocation(currentStopMarker.getPosition());
                    int viewSizeInDp = 80;
                    int viewSizeInPx = l0.o0(viewSizeInDp, MapsActivity.this);
                    int centerX = clickedPixelPoint.x;
                    int centerY = clickedPixelPoint.y;
                    // Shifts the panel by half its size so it is centered on the marker's screen
                    // point. For example, a 200 px view over a marker at (540, 960) is placed at
                    // (440, 860).
                    int halfViewSize = viewSizeInPx/2;
                    int newLeft = centerX - halfViewSize;
                    int newTop = centerY - halfViewSize;
                    MapsActivity.getSearchPanel(MapsActivity.this).setX(newLeft);
                    MapsActivity.getSearchPanel(MapsActivity.this).setY(newTop);
                    // The search panel becomes a square of the computed size, placed over the
                    // marker, and is used as the showcase target.
                    CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(viewSizeInPx, viewSizeInPx);
                    MapsActivity.getSearchPanel(MapsActivity.this).setLayoutParams(layoutParams);
                    new MaterialShowcaseView.d(MapsActivity.this).r(MapsActivity.getSearchPanel(MapsActivity.this))
                            .m(getResources().getString(R.string.understood))
                            .h(1)
                            .e(false)
                            .i(0,80, 0, 120)
                            .j(130, 40, 130, 40)
                            .k(18.0f)
                            .f(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_button_outline_black, null))
                            .g(getResources().getColor(R.color.dismiss_button_onboarding))
                            .o(80)
                            .b(spannedText)
                            .c(getResources().getColor(R.color.white))
                            .q(getResources().getColor(R.color.black_90))
                            .d(500)
                            .t()
                            .l(true).n(getResources().getColor(R.color.white)).p(new com.microsoft.clarity.e8.b() {
                        @Override
                        public void a(MaterialShowcaseView materialShowcaseView) {
                        }

                        @Override
                        public void b(MaterialShowcaseView materialShowcaseView) {
                            // The temporary stop marker is removed only when this showcase is
                            // dismissed.
                            currentStopMarker.remove();
                            l0.O0(MapsActivity.this, "showcase_shown_step_stop", C.Companion.G(MapsActivity.getCityConfig(MapsActivity.this)));
                            MapsActivity.initMap(MapsActivity.this);
                        }
                    }).s();
                }
            }
        });
    }

    public final void setMenuVisibility(int visibility) {
        // The remote config flag decides which view is toggled; the other view keeps its
        // visibility.
        if (FirebaseRemoteConfig.getInstance().getBoolean("ex_menu_changes")) {
            extendedMenuView.setVisibility(visibility);
        }
        else {
            mapOverlay.setVisibility(visibility);
        }
    }

    public final void sendFeedback(EditText descriptionText, int score, View v) {
        String userFeedback = descriptionText.getText().toString().trim();
        // Text that is empty after trimming is rejected with a toast, and the dialog stays open.
        if (userFeedback.length() > 0) {
            Toast.makeText(MapsActivity.this, R.string.thanks, Toast.LENGTH_SHORT).show();
            Bundle bundle = new Bundle();
            bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
            bundle.putString("os", "android");
            if (UalabeeUser.getInstance().getLocation() != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
            }
            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
            bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
            bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
            bundle.putInt("score", score);
            String appReviewType = "app_review";
            l0.O0(this, appReviewType, bundle);
            Map<String, Object> feedback = new HashMap<>();
            feedback.put("feedback", userFeedback);
            feedback.put("user_id", UalabeeUser.getInstance().getUserId());
            feedback.put("os", "Android");
            feedback.put("os_version", Build.VERSION.SDK_INT);
            // Only entries from this method carry a pending status; those written by sendAppReview
            // have none.
            feedback.put("status", "pending");
            feedback.put("os_version_name", Build.VERSION.RELEASE);
            feedback.put("app_version", com.microsoft.clarity.L4.a.a);
            // A negative score marks plain feedback: no score is stored, and type and subtype
            // become "app_feedback". The analytics bundle still carries the score and is logged as
            // app_review.
            if (score > -1) {
                feedback.put("score", score);
            }
            String[] typeSubtype = {score > -1 ? appReviewType : "app_feedback", score > -1 ? appReviewType : "app_feedback"};
            feedback.put("type", typeSubtype[0]);
            feedback.put("current_city_id", cityConfig.getCityId());
            feedback.put("current_city", cityConfig.getCityName());
            feedback.put("timestamp", FieldValue.serverTimestamp());
            feedback.put("subtype", typeSubtype[1]);
            DocumentReference currentDocumentObj = l0.h0().collection("feedback").document();
            currentDocumentObj.set(feedback);
            sendRateDialog.dismiss();
        }
        else {
            Toast.makeText(MapsActivity.this, "Por favor escriba una reseña", Toast.LENGTH_SHORT).show();
        }
    }

    public final void checkConfigAndProceed() {
        // Without a city configuration, the card balance is not opened and the user is asked to
        // wait.
        if (cityConfig == null) {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_LONG).show();
        }
        else {
            openCardBalance();
        }
    }

    public final void showStartTripShowcase() {
        SpannableString spannedText = getShowcaseText(1);
        new MaterialShowcaseView.d(MapsActivity.this).r(fabSecondary)
                .m(getResources().getString(R.string.understood))
                .h(1)
                .e(false)
                .i(0,80, 0, 250)
                .j(130, 40, 130, 40)
                .k(18.0f)
                .f(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_button_outline_black, null))
                .g(getResources().getColor(R.color.dismiss_button_onboarding))
                .b(spannedText)
                .c(getResources().getColor(R.color.white))
                .q(getResources().getColor(R.color.black_90))
                .d(1)
                .t()
                .o(80)
                .l(true).n(getResources().getColor(R.color.white)).p(new com.microsoft.clarity.e8.b() {
            @Override
            public void a(MaterialShowcaseView materialShowcaseView) {
            }

            @Override
            public void b(MaterialShowcaseView materialShowcaseView) {
                // Setting this flag lifts the camera hold in moveCameraTo for all later moves.
                MapsActivity.getPrefs(MapsActivity.this).edit().putBoolean("pref-key-showcase-shown", true).apply();
                l0.O0(MapsActivity.this, "showcase_shown_step_start_trip", C.Companion.G(MapsActivity.getCityConfig(MapsActivity.this)));
                MapsActivity.onShowcaseFinished(MapsActivity.this);
            }
        }).s();
    }

    public final void checkForAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // Only a successful lookup reaches checkForUpdate; a failed one is ignored.
        appUpdateInfoTask.addOnSuccessListener(this::checkForUpdate);
    }

    /**
     * Always fades the banner to fully transparent over 3000 ms. The visible argument only reaches
     * the listener.
     */
    public final void fadeInfoBanner(boolean visible) {
        (activeUsersBanner.animate())
                .alpha(0.0f)
                .setDuration(3000)
                .setListener(new BannerFadeListener(this, visible));
    }

    /**
     * Static, so the list is shared by every instance of this activity.
     */
    public static ArrayList cachedItems = new ArrayList<>();
    public boolean cityChanged = false;

    /**
     * Cleared by every outcome of onCityResolved and at the end of changeCity.
     */
    public boolean isCameraMoving = false;
    public String referrerUid;
    public TextView subtitleText;

    public boolean cameraMoved;


    public final void loadReportTypes(TaskCompletionSource<Boolean> setCompletion, Task task) {
        // reportTypes is replaced only when the query succeeds and returns at least one document.
        // Otherwise the current list and its cached JSON stay, and the completion gets false.
        if (task.isSuccessful() && task.getResult() != null && ((QuerySnapshot) task.getResult()).size() > 0) {
            reportTypes.clear();
            for (DocumentSnapshot document : (QuerySnapshot) task.getResult()) {
                reportTypes.add(new ReportType(document));
            }

            prefs.edit().putString("pref-report-types", new Gson().toJson(reportTypes)).apply();

            // Configurar RecyclerView con el adaptador W0
            W0 adapter = new W0(reportTypes, this::selectReportType2, -2, true, 11f, l0.o0(42f, this));
            alertTypesRecycler.setAdapter(adapter);

            boolean isOwnAlert = getIntent().getBooleanExtra("is_from_activity_routes", false);
            boolean openAlertsTab = getIntent().getBooleanExtra("extra-show-user-report", false);
            // Route details open after 2000 ms only when launched from the routes screen without
            // the request to show a user report.
            if (isOwnAlert && !openAlertsTab) {
                new Handler().postDelayed(this::showRouteDetails, 2000);
            }
            // trySetResult does not throw if the source was already completed, unlike setResult.
            setCompletion.trySetResult(true);
        } else {
            setCompletion.trySetResult(false);
        }
    }

    public void clearSuppressed() {
        isRouteLocked = false;
    }

    public final void setupInitialMapCamera() {
        // Remote Config variant "B" shows the routes showcase instead of positioning the camera.
        // Any other value takes the map-loaded path.
        if (FirebaseRemoteConfig.getInstance().getString("show_onboarding_showcase").equals("B")) {
            showRoutesShowcase();
        } else {
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Both fine and coarse permission must be granted to use the device fix. If
                    // either is missing, or the task fails or yields null, getCurrentLatLng is
                    // used.
                    if (ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(MapsActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        l0.j0(MapsActivity.this).addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(Task<Location> task) {
                                if (task.isSuccessful() && task.getResult() != null) {
                                    // The fix is moved 0.00075 degrees south before being shown
                                    // (about 83 m, at roughly 111 km per degree of latitude).
                                    // Longitude is left unchanged.
                                    showPlaceOnMap(MapsActivity.this, new LatLng(task.getResult().getLatitude() - 0.00075, task.getResult().getLongitude()));
                                } else {
                                    showPlaceOnMap(MapsActivity.this, getCurrentLatLng(MapsActivity.this));
                                }
                            }
                        });
                    } else {
                        showPlaceOnMap(MapsActivity.this, getCurrentLatLng(MapsActivity.this));
                    }

                }
            });
        }
    }

    public final void scheduleOnboardingStep() {
        l0.U();
        long delay = FirebaseRemoteConfig.getInstance().getLong("onboarding_search_and_lines_delay_ms");
        // A delay of 0 or less skips the reload. FirebaseRemoteConfig.getLong returns 0 for an
        // unset key.
        if (delay > 0L) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadMapData3(MapsActivity.this);
                }
            }, delay);
        }
    }

    public final void applyMapZoomResult(Task<Float> task) {
        if (task.getResult() != null) {
            cachedDistance = task.getResult();
            if (cachedDistance <= 0) return;
            if (cachedDistance < 0.25) cachedDistance = 0.25f;
            showOccupancyCard();
        }
    }

    public final void selectReportType2(ReportType type) {
        // desmarcar todos
        for (ReportType t : reportTypes) t.setSelected(false);
        // marcar este
        type.setSelected(true);
        // refrescar la UI
        W0 adapter = (W0) alertTypesRecycler.getAdapter();
        // Every item's selection may have changed, so the whole list is handed back and fully
        // refreshed.
        adapter.d(reportTypes);
        alertTypesRecycler.getAdapter().notifyDataSetChanged();
    }

    public final void openChat(String whereOpen) {
        if (chatBadge != null) {
            chatBadge.setVisible(false);
            chatBadge.clearNumber();
        }
        // Marks the chat as opened so first-time chat prompts are not shown again.
        preferences.edit().putBoolean("first-time-show-chat", false).apply();
        if (cityConfig != null) {
            // Records lastUpdateTime as the seen point for this city's messages, keyed by city id.
            prefs.edit().putLong("message_count_city_" + cityConfig.getCityId(), lastUpdateTime).apply();
            Intent i = new Intent(MapsActivity.this, ChatActivity.class);
            i.putExtra("city-id", String.valueOf(cityConfig.getCityId()));
            i.putExtra("extra-config-ciudad", cityConfig);
            i.putExtra("from-buttom", whereOpen);

            i.putExtra("new-messages-count", prefs.getLong("new_message_count_city_" + cityConfig.getCityId(), 0));
            startActivityForResult(i, 19);
            lastCameraTime = 0;
        } else {
            Toast.makeText(this, R.string.wait, Toast.LENGTH_SHORT).show();
        }
    }

    public final void restoreMapView() {
        cameraPaddingSet = false;
        clearTempMarkers();
        clearStationMarkers();
        if (googleMap != null && !cameraMoved){
            TransportType ecobici = new TransportType(5, "", "", "", "", false, null, "");

            // This TransportType is built only as a probe for contains(). contains() uses
            // equals(), so whether it matches depends on TransportType.equals for id 5 with these
            // field values. cityConfig must be non-null here.
            if (cityConfig.getTransportTypes().contains(ecobici)) {
                refreshBikeStations(googleMap.getCameraPosition().zoom, googleMap.getCameraPosition().target);
            }
            // When a report is selected, the existing padding is kept.
            if (selectedReportId == null)
                googleMap.setPadding(0, mapContainer2.getHeight(), 0, (int) l0.I((float) (1.1 * bottomPaddingDp), this));
        }
        bottomSheetBehavior2.setPeekHeight(findViewById(R.id.home_bottom_navigation).getHeight() + l0.o0(bottomPaddingDp, this), true);

        addReportFab.setVisibility(View.GONE);
        fabRoute.setVisibility(View.VISIBLE);
        fabSecondary.setVisibility(View.VISIBLE);
    }

    public final void suggestEditRoutine(String stopName, LatLng latLng, FavPlace fp) {
        if (!UalabeeUser.getInstance().getRoutines().isEmpty()) {
            for (Routine routine : UalabeeUser.getInstance().getRoutines()) {
                // Coordinates are compared with exact double equality, so a routine endpoint
                // matches only if its stored point equals latLng exactly. The origin is tested
                // before the destination. The first match breaks the loop, so at most one dialog
                // is shown.
                if (!isBottomSheetExpanded && routine.getFromName().equals(stopName) && routine.getLatFromPoint() == latLng.latitude && routine.getLngFromPoint() == latLng.longitude) {
                    SpannableString spannable = new SpannableString(getString(R.string.edit_routine_suggestion_desc));
                    Pattern pattern = Pattern.compile("\n");
                    Matcher matcher = pattern.matcher(getString(R.string.edit_routine_suggestion_desc));

                    // The matcher scans the same resource string that the spannable wraps, so the
                    // indexes line up. Text from the first newline to the end is shown at 0.75
                    // size, italic and gray. With no newline the text stays plain.
                    if (matcher.find()) {
                        int start = matcher.start();
                        spannable.setSpan(new RelativeSizeSpan(0.75f), start, getString(R.string.edit_routine_suggestion_desc).length(), 0);
                        spannable.setSpan(new StyleSpan(Typeface.ITALIC), start, getString(R.string.edit_routine_suggestion_desc).length(), 0);
                        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)), start, getString(R.string.edit_routine_suggestion_desc).length(), 0);
                    }

                    // true marks a match on the routine's origin, false on its destination.
                    showRoutinesOnboardingDialog(getString(R.string.edit_routine_suggestion_title), spannable, fp, true);
                    break;
                } else if (!isBottomSheetExpanded && routine.getToName().equals(stopName) && routine.getLatToPoint() == latLng.latitude && routine.getLngToPoint() == latLng.longitude) {
                    SpannableString spannable = new SpannableString(getString(R.string.edit_routine_suggestion_desc));
                    Pattern pattern = Pattern.compile("\n");
                    Matcher matcher = pattern.matcher(getString(R.string.edit_routine_suggestion_desc));

                    if (matcher.find()) {
                        int start = matcher.start();
                        spannable.setSpan(new RelativeSizeSpan(0.75f), start, getString(R.string.edit_routine_suggestion_desc).length(), 0);
                        spannable.setSpan(new StyleSpan(Typeface.ITALIC), start, getString(R.string.edit_routine_suggestion_desc).length(), 0);
                        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)), start, getString(R.string.edit_routine_suggestion_desc).length(), 0);
                    }

                    showRoutinesOnboardingDialog(getString(R.string.edit_routine_suggestion_title), spannable, fp, false);
                    break;
                }
            }
        }
    }

    public final void resetSearchField() {
        // The adapter is detached while the text is set programmatically, so AutoCompleteTextView
        // does not filter and show suggestions for it. It is reattached right after.
        searchInput.setAdapter(null);
        searchInput.setText(currentAddress);
        searchInput.setAdapter(searchAdapter);
    }

    public final void loadWarningLevels(Task<QuerySnapshot> task) {
        if (task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                // Entries are appended to l0.l; nothing here clears it first.
                l0.l.add(new WarningLevel(documentSnapshot));
            }

            prefs.edit().putString("pref-warning-levels", new Gson().toJson(l0.l)).apply();
            // initUser runs only after warning levels were loaded and cached. On failure or an
            // empty result it is not called from here.
            initUser();
        }
    }

    public final void showEditFavoritesSheet() {
        // Pasa la lista al fragment (la recibe en bottomSheetFragment.r(...))
        bottomSheetFragment = v.Companion.a();

        bottomSheetFragment.r(favPlaces);

        bottomSheetFragment.m(cityConfig);
        // — conecta los listeners —
        bottomSheetFragment.t(this);
        bottomSheetFragment.l(favoriteListener);
        bottomSheetFragment.p(clickListener);
        bottomSheetFragment.q(cityFetchListener);
        bottomSheetFragment.s(blockedItems);
        bottomSheetFragment.show(getSupportFragmentManager(), "EditFavoritesSheetFragment");
    }

    public final void loadListItems(final ArrayList stopsToLoad, final int retryCount) {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource<>();
        // deleteRemovedPlaces runs off the main thread and must complete taskCompletionSource.
        // Attaching the listener after start() still works, because Task listeners added after
        // completion are still called. Without an executor they run on the main thread.
        new Thread(() -> deleteRemovedPlaces(stopsToLoad, taskCompletionSource)).start();
        taskCompletionSource.getTask().addOnCompleteListener(new ListItemsLoadedListener(this, stopsToLoad, retryCount));
    }

    public final void sendReferralInvite() {
        referrerUid = preferences.getString("pref-key-referrer-uid", "");
        // The invite is written only when a non-empty referrer uid is stored, l0.B1 holds, and the
        // referrer is not the current user.
        if (referrerUid != null && !referrerUid.isEmpty() && l0.B1(this) && !UalabeeUser.getInstance().getUserId().equals(referrerUid)) {
            HashMap<String, Object> invitedUserId = new HashMap<>();
            invitedUserId.put("invited_user_id", UalabeeUser.getInstance().getUserId());
            invitedUserId.put("city_id", String.valueOf(cityConfig.getCityId()));
            invitedUserId.put("referrer_user_id", referrerUid);
            invitedUserId.put("timestamp", FieldValue.serverTimestamp());
            // The document id is the invited user's id, so each user has at most one invite
            // document and set() overwrites it.
            l0.h0()
                    .document("/global/users/invites/" + UalabeeUser.getInstance().getUserId()).set(invitedUserId)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                            // The referrer name is read here before the lines below clear it.
                            String msg = getString(R.string.invited_by, getSharedPrefs(MapsActivity.this).getString("pref-key-referrer-name", ""));
                            Toast.makeText(MapsActivity.this, msg, Toast.LENGTH_LONG).show();

                            // onComplete runs on success and on failure alike, so the stored
                            // referrer is cleared either way.
                            getSharedPrefs(MapsActivity.this).edit().putString("pref-key-referrer-uid", "").apply();

                            getSharedPrefs(MapsActivity.this).edit().putString("pref-key-referrer-name", "").apply();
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
                            bundle.putString("invited_user_id", UalabeeUser.getInstance().getUserId());
                            bundle.putString("referrer_user_id", getNickname2(MapsActivity.this));
                            l0.O0(MapsActivity.this, "user_referred_by_link", bundle);
                        }
                    });
        }
    }

    public final void onAddressResolved(LocationRole role, LatLng searchLatLng, com.google.android.gms.tasks.Task<JSONObject> task) {
        if (task.isSuccessful() && task.getResult() != null) {
            try {

                // getString throws if "address" is absent. The catch below then leaves
                // currentAddress and lastAddress unchanged.
                currentAddress = task.getResult().getString("address");

                if (role == LocationRole.DESTINATION) {
                    openSearchPreview(searchLatLng, true, false);
                } else if (role == LocationRole.REPORT) {
                    // Posted with runOnUiThread so the view update happens on the main thread,
                    // whichever thread delivers the task.
                    runOnUiThread(this::resetSearchField);
                } else {
                    // Any role other than DESTINATION or REPORT stores the address as
                    // destinationName.
                    destinationName = currentAddress;
                }
                lastAddress = currentAddress;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void refreshAdapters() {
        ensureAuthAndLoad(0);
        if (placesAdapter != null && busStopAdapter != null) {
            placesAdapter.notifyDataSetChanged();
            busStopAdapter.notifyDataSetChanged();
        }
    }

    public final void openAlerts() {
        // Sorts in place before userReports is passed on. Its elements must be Comparable.
        Collections.sort(userReports);

        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
        l0.O0(this, "alerts", bundle);

        // alerts starts non-null, so an empty list still opens AlertsActivity. The snackbar
        // appears only when alerts is null.
        if (alerts != null) {
            Intent i = new Intent(MapsActivity.this, AlertsActivity.class);
            i.putExtra("extra-alerts", alerts);
            i.putExtra("extra-user-reports", userReports);
            i.putExtra("extra-report_types", reportTypes);
            i.putExtra("extra-config-ciudad", cityConfig);
            i.putExtra("city-id", String.valueOf(cityConfig.getCityId()));
            progressBar.setVisibility(View.GONE);
            startActivityForResult(i, 25);
        } else
            l0.U0(rootView, R.string.no_alerts, Snackbar.LENGTH_SHORT).show();
    }

    public final void loadFavoritePlaces() {
        mapReady = true;

        favPlaceList = new ArrayList<>();
        final ArrayList<Task<Void>> backfillTasks = new ArrayList<>();

        // whereIn lists the city id both as a String and as its raw value. Documents match
        // whichever type their city_id field was stored with. getCurrentUser() must be non-null
        // here.
        l0.h0().collection("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/places")
                .whereIn("city_id", Arrays.asList(String.valueOf(cityConfig.getCityId()), cityConfig.getCityId()))
                .addSnapshotListener((value, error) -> onSavedPlacesSnapshot(backfillTasks, value, error));

        l0.h0().collection("/global/users/saved_places")
                .whereIn("city_id", Arrays.asList(String.valueOf(cityConfig.getCityId()), cityConfig.getCityId()))
                .whereEqualTo("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid())
                .addSnapshotListener((value, error) -> onPlacesSnapshot(backfillTasks, value, error));


        // Waits only on the tasks already in backfillTasks at this call. The snapshot listeners
        // above fire later. Tasks.whenAllComplete on an empty collection returns an already
        // completed task.
        Tasks.whenAllComplete(backfillTasks).addOnCompleteListener(new OnCompleteListener<List<Task<?>>>() {
            @Override
            public void onComplete(Task<List<Task<?>>> task) {
                addMarkers(MapsActivity.this, getRoutes(MapsActivity.this), getRetryCount(MapsActivity.this));
                setSelectedIndex(MapsActivity.this, 0);
                setPendingReload(MapsActivity.this, false);
            }
        });
    }

    public final void changeCity(ConfigCiudad config, LatLng latLng) {
        // Reloading happens only when the city id differs. For the same city, only the flag reset
        // and preview below run.
        if (config.getCityId() != cityConfig.getCityId()) {
            // cityConfig is assigned first so the loads below read the new city.
            cityConfig = config;
            clearTempMarkers();

            applyCityConfig(cityConfig, false);

            userReports.clear();
            requestLastLocation2();
            loadConfigAndReports();

            scrollView.scrollTo(0, 0);

            bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);

            ensureAuthAndLoad(0);
            loadFavPlaces();

            updateRecommendations(alerts, userReports);
            cityChanged = true;
        }
        // Cleared on every path so the next camera move can trigger a city lookup.
        isCameraMoving = false;
        openSearchPreview(latLng, true, true);
    }

    public final void completeDownloadedUpdate(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) {
        // 11 is Play Core's InstallStatus.DOWNLOADED. completeUpdate is only called once the
        // download has finished.
        if (appUpdateInfo.installStatus() == 11) {
            Toast.makeText(this, "Instalando actualizacion", Toast.LENGTH_LONG).show();
            appUpdateManager.completeUpdate();
        }
    }

    public final void startCardRecharge() {
        // Uses the first card type. The list must not be empty, or get(0) throws. The url is read
        // before the token request starts.
        CardType cardType = cityConfig.getCardTypes().get(0);
        String url = cardType.getRechargeUrl();

        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));
        bundle.putInt("card_type_id", cityConfig.getCardTypes().get(0).getCardTypeId());
        bundle.putString("card_type_name", cityConfig.getCardTypes().get(0).getName());
        l0.O0(this, "card_recharge_online", bundle);

        h.t(h.g() + "auth/getCustomToken", "{}").addOnCompleteListener(task -> openOnlineRecharge(url, task));
    }

    public final void handleSheetAction() {
        if (cameraMoved) {
            hideReportPanel();
        } else showRouteDetails();
    }

    public final boolean checkLocationEnabled() {
        // Fails only when both GPS and network providers are off. Either one being enabled is
        // enough.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            l0.U0(rootView, R.string.location_disabled, Snackbar.LENGTH_LONG)
                    .setAction(R.string.enable, MapsActivity.this::openLocationSettings)
                    .show();
            return false;
        }
        return true;
    }

    public final void onCityResolved(LatLng latLng, com.google.android.gms.tasks.Task<ConfigCiudad> task) {
        if (task.isSuccessful()) {
            final ConfigCiudad config = task.getResult();
            // A successful lookup with no config leaves the city unchanged but still clears
            // isCameraMoving.
            if (config == null) {
                isCameraMoving = false;
                return;
            }

            // changeCity touches views, so it is posted to the UI thread.
            runOnUiThread(() -> changeCity(config, latLng));
        } else {
            isCameraMoving = false;
        }
    }

    public boolean isMovingCameraToAlertOrNextBusStop = false;
    public long lastCount = 0L;
    public final ArrayList nearbyAds = new ArrayList();
    public final ArrayList storedItems = new ArrayList();
    public RecyclerView routeRecyclerView;

    /**
     * Devuelve la cámara al centro del mapa si sale de los límites permitidos.
     */
    public final void onCameraMoved(CameraPosition position) {
        // An out-of-bounds target snaps back to mapCenter at defaultZoom. The check is skipped
        // entirely while G.Companion.r() is true.
        if (!G.Companion.r() && !mapBounds.contains(position.target)) {
            moveCameraTo(MapAction.OTHER, mapCenter, defaultZoom, null);
        }
    }

    public final void showRouteDetails() {
        // When C.Companion.U() is false, only the "update_app_request" dialog is shown and nothing
        // else runs.
        if (!C.Companion.U()) {
            Q0.Companion.a().show(getSupportFragmentManager(), "update_app_request");
            return;
        }

        // Without loaded report types, loadAlertTypes runs instead and the sheet is not opened in
        // this call.
        if (this.reportTypes != null && this.reportTypes.size() >= 1) {
            // Set before any UI work, so repeat calls return here. Nothing in this method resets
            // it.
            if (cameraMoved) {
                return;
            }

            cameraMoved = true;
            resetMyLocationButton();
            anchorView.setVisibility(View.VISIBLE);
            alertReportSheet.setPeekHeight(l0.o0(450.0F, this), true);
            mapContainer.setEnabled(true);
            alertReportSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

            alertsTopBar.animate().translationY(-alertsTopBar.getHeight());

            // Prevents a second slide animation while one is running. It is cleared only in
            // onAnimationEnd, which Android also calls after a cancel.
            if (!isBusy) {
                isBusy = true;
                mapContainer2.setVisibility(View.VISIBLE);
                // The view starts one full height above its resting place, so it slides down to 0.
                mapContainer2.setTranslationY(-mapContainer2.getHeight());
                mapContainer2.animate().translationY(0).setDuration(500).setInterpolator(new AnticipateOvershootInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        MapsActivity.setIsBusy(MapsActivity.this, false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            moveCameraTo(MapAction.SEND_USER_REPORT, googleMap.getCameraPosition().target, 19, null);
            centerOnLastLocation(16, alertReportBottomSheet);
            clearTempMarkers();
            clearStationMarkers();
            cameraPaddingSet = false;
            // Heights are read now; a view that is not laid out yet reports 0. The map subtracts
            // 40 where the container subtracts 30, so their bottom paddings differ by that gap.
            googleMap.setPadding(0, mapContainer2.getHeight(), 0, alertReportBottomSheet.getHeight() - l0.o0(40.0F, this));
            bottomSheetContainer.setPadding(0, mapContainer2.getHeight(), 0, alertReportBottomSheet.getHeight() - l0.o0(30.0F, this));

            bottomNav.clearAnimation();
            // Slides the bar down by its own height over 500 ms.
            bottomNav.animate().translationY(bottomNav.getHeight()).setDuration(500);
            mainLayout.setVisibility(View.GONE);
        } else {
            loadAlertTypes();
        }
    }

    public final void updateAdsStatus(float adsCercanos) {
        if (cityConfig != null && googleMap != null) {

            // The first call only starts loadAds and returns, so markers are not updated on that
            // pass.
            if (adList == null) {
                loadAds();
                return;
            }

            // getLong yields 0 when the key is absent. No distance is below 0, so in that case no
            // ad is ever treated as near.
            long closerDistance = FirebaseRemoteConfig.getInstance().getLong("ad_marker_closer_distance");
            System.out.println("closerDistance = " + closerDistance);
            boolean closerToAd = false;

            for (Ad ad : (ArrayList<Ad>) adList) {

                for (AdMarker adMarker : ad.getMarkers()) {
                    // Without a user location no marker can make its ad near.
                    if (UalabeeUser.getInstance().getLocation() != null) {
                        float[] distanceInMeters = new float[1];
                        Location.distanceBetween(adMarker.getPosition().latitude, adMarker.getPosition().longitude, UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude(), distanceInMeters);

                        // A marker counts only when it is both closer than closerDistance and
                        // already highlighted. An ad is added once for each qualifying marker, and
                        // the repeats collapse when adsArray is rebuilt below.
                        if (distanceInMeters[0] < closerDistance && adMarker.isHighlighted()) {
                            this.nearbyAds.add(ad);

                            // The target moves to the user only when it is first set or when l0.Q
                            // reaches 350 against the old target. That also sets closerToAd, so
                            // the event below fires at most once per call.
                            if (this.cameraTarget != null) {
                                if (l0.Q(this.cameraTarget, new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude())) >= 350) {
                                    this.cameraTarget = new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude());
                                    closerToAd = true;
                                }
                            } else {
                                this.cameraTarget = new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude());
                                closerToAd = true;
                            }
                        }
                    }
                    // This is set after every marker, so the ad's flag follows nearbyAds as each
                    // of its markers is checked.
                    ad.setHighlighted(this.nearbyAds.contains(ad));
                }
            }

            for (Ad ad : (ArrayList<Ad>) adList) {
                if (this.nearbyAds.contains(ad)) {

                    for (AdMarker adMarker : ad.getMarkers()) {

                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ad.getMarker_icon_uri())).build();

                        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this);


                        dataSource.subscribe(new BaseBitmapDataSubscriber() {
                            @Override
                            protected void onNewResultImpl(Bitmap adIcon) {
                                // Only a finished result with a bitmap is applied; earlier
                                // intermediate results are ignored.
                                if (dataSource.isFinished() && adIcon != null) {
                                    Log.d("MapsActivity", "updateAdsStatus / ad.getMarker_icon_uri (adsCercanos.contains(ad)): " + request.getSourceUri());
                                    // The subscriber runs on CallerThreadExecutor, so this
                                    // callback can arrive on whatever thread delivers the image;
                                    // marker changes are posted to the UI thread because map
                                    // markers may only be touched there.
                                    MapsActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                adMarker.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(l0.v(l0.b0(MapsActivity.this, R.drawable.ic_ad_marker_container, 36, 40), adIcon, MapsActivity.this, R.color.colorAccent)));

                                                // A marker is shown only if it is invisible on the
                                                // map and not flagged hidden.
                                                if (!adMarker.getMarker().isVisible() && !adMarker.isHidden()) {
                                                    adMarker.getMarker().setVisible(true);

                                                    // getMarkers holds the ids already counted, so an
                                                    // impression is logged at most once per marker id,
                                                    // and only if the marker lies in the visible region
                                                    // at that moment.
                                                    if (!MapsActivity.getMarkers(MapsActivity.this).contains(adMarker.getId())) {
                                                        if (MapsActivity.getGoogleMap(MapsActivity.this).getProjection().getVisibleRegion().latLngBounds.contains(adMarker.getPosition())) {
                                                            MapsActivity.getMarkers(MapsActivity.this).add(adMarker.getId());

                                                            Bundle bundle = new Bundle();
                                                            bundle.putInt("ad_id", ad.getAd_id());
                                                            bundle.putInt("marker_id", adMarker.getId());
                                                            bundle.putDouble("marker_lat", adMarker.getMarker().getPosition().latitude);
                                                            bundle.putDouble("marker_lng", adMarker.getMarker().getPosition().longitude);
                                                            bundle.putString("city_id", String.valueOf(MapsActivity.getCityConfig2(MapsActivity.this).getCityId()));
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
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            } finally {
                                                dataSource.close();
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            protected void onFailureImpl(DataSource dataSource) {
                                // On failure the source is closed so its resources are released.
                                if (dataSource != null) {
                                    dataSource.close();
                                }
                            }
                        }, CallerThreadExecutor.getInstance());
                    }
                } else {
                    for (AdMarker adMarker : ad.getMarkers()) {
                        // Ads that are not near skip any marker without an icon URI or map marker.
                        if (ad.getMarker_icon_uri() != null && adMarker.getMarker() != null) {
                            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(ad.getMarker_icon_uri())).build();

                            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this);

                            dataSource.subscribe(new AdIconSubscriber(this, dataSource, request, adMarker, adsCercanos, ad), CallerThreadExecutor.getInstance());
                        }
                    }
                }
            }
            // Re-build order selecting ads near the user first
            this.adsArray = new ArrayList();
            System.out.println("ADS adsOrdered clean");
            // The result lists near ads first, then the rest, each part in random order and with
            // no repeats. For example, nearbyAds [A, A, C] and adList [A, B, C, D] can give [C, A,
            // D, B]. adList itself is also reordered in place.
            Collections.shuffle(this.nearbyAds);
            for (Ad ad : (ArrayList<Ad>) this.nearbyAds) {
                if (!this.adsArray.contains(ad)) this.adsArray.add(ad);
            }
            Collections.shuffle(adList);
            for (Ad ad : (ArrayList<Ad>) adList) {
                if (!this.adsArray.contains(ad)) this.adsArray.add(ad);
            }
            System.out.println("ADS adsOrdered: " + this.adsArray.toString());

            if (this.adsArray.isEmpty()) {
                addAdMarkers(adList, routesJson);
            } else {
                addAdMarkers(this.adsArray, routesJson);
            }

            // Logged once per call at most, and only when the camera target was moved to the user.
            if (closerToAd) {
                Bundle bundle = new Bundle();
                bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
                bundle.putString("os", "android");
                if (UalabeeUser.getInstance().getLocation() != null) {
                    bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                    bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                }
                bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
                bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));

                l0.O0(this, "user_closer_to_ad_marker", bundle);
            }
        }
    }

    public final void loadVisitCounts() {
        TaskCompletionSource<long[]> source = new TaskCompletionSource<>();
        // loadCounts runs on its own thread and must complete source with an array of at least two
        // values. If the task fails, getResult throws inside the listener.
        new Thread(() -> loadCounts(source)).start();
        source.getTask().addOnCompleteListener(task -> {
            long[] counts = task.getResult();
            runOnUiThread(() -> {
                // Both views are hidden first, so a zero result clears a badge left by an earlier
                // call. With {0, 3} only the icon shows; with {5, 0} the text "+5" also shows.
                MapsActivity.getBadgeText(this).setVisibility(View.GONE);
                MapsActivity.getBadgeIcon(this).setVisibility(View.GONE);
                if (counts[0] > 0L || counts[1] > 0L || MapsActivity.getLastCount(this) > 0L) {
                    MapsActivity.getBadgeIcon(this).setVisibility(View.VISIBLE);
                    if (counts[0] > 0L) {
                        MapsActivity.getBadgeText(this).setText("+" + counts[0]);
                        MapsActivity.getBadgeText(this).setVisibility(View.VISIBLE);
                    }
                }
            });
        });
    }

    public final void pulseMarker(int pulseType) {

        if (anchorView.getVisibility() == View.VISIBLE) {
            anchorView.setAlpha(.6f);
            anchorView.animate().scaleX(1.5f).start();
            anchorView.animate().scaleY(1.5f).start();

        }

        if (pulseType == 1) {
            G.Companion.F(true);
            if (G.Companion.r() && hasPermission) {
                resetMyLocationButton();
            }
        }
    }

    public final boolean openRoutesScreen(String from) {
        Bundle bundleAnalytics = new Bundle();

        // Saved before the cityConfig check, so the button counts as learned even when the screen
        // does not open.
        preferences.edit().putBoolean("pref-key-lines-button-learned", true).apply();

        if (cityConfig == null) {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_LONG).show();

            // Returns true when only a wait message is shown, and false after the routes screen is
            // started.
            return true;
        }

        bundleAnalytics.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundleAnalytics.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundleAnalytics.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundleAnalytics.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundleAnalytics.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundleAnalytics.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundleAnalytics.putString("city_id", String.valueOf(cityConfig.getCityId()));
        bundleAnalytics.putString("from", from);

        l0.O0(this, "lines", bundleAnalytics);

        Intent intent = new Intent(this, RoutesActivity.class);
        intent.putExtra("extra-config-ciudad", cityConfig);
        intent.putExtra("extra-alerts", alerts);
        intent.putExtra("gps-routes-map", gpsRoutes);
        intent.putExtra("ads-array", adsArray);
        intent.putExtra("ads-rotation-time-stop-details", adRotationMillis);
        intent.putExtra("extra-user-reports", userReports);
        startActivityForResult(intent, 14);

        return false;
    }

    public final synchronized void onDestinationSelected(LatLng latLng) {
        // Runs even when cityConfig or googleMap is missing.
        clearTempMarkers();
        if (cityConfig != null && googleMap != null) {
            updateAdsStatus(googleMap.getCameraPosition().zoom);
            restoreMapView();

            // El destino tiene que estar dentro de los límites de la ciudad
            if (!C.Companion.H(cityConfig, mapBounds).contains(latLng)) {
                showSnackbar("El destino debe estar dentro de " + cityConfig.getCityName() + "!", 0);
            } else if (locationTask.isComplete() && cityConfig.getCityId() != 8) {
                if (locationTask.isComplete()) {
                    // Each request gets a fresh token source, so a later cancel affects only that
                    // request.
                    cancellationSource2 = new CancellationTokenSource();
                }

                locationTask = requestDirections(cityConfig, latLng, LocationRole.DESTINATION, cancellationSource2.getToken());
            }
            statusText.setText("");
        }
    }

    /**
     * Registra al usuario que lo invitó cuando la app se abre desde un enlace de invitación
     * y todavía no hay un referido guardado.
     */
    public void handleReferrer() {
        System.out.println("PREF_KEY_REFERRER_UID = " + preferences.getString("pref-key-referrer-uid", ""));
        System.out.println("PREF_KEY_INSTALL_REFERRED_BY_LINK = " + preferences.getBoolean("pref-key-install-referred-by-link", false));
        // Runs only when no referrer uid is stored and the install-by-link flag is false.
        if (preferences.getString("pref-key-referrer-uid", "").isEmpty() && !preferences.getBoolean("pref-key-install-referred-by-link", false)) {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            Uri deepLink = null;
                            if (pendingDynamicLinkData != null) {
                                deepLink = pendingDynamicLinkData.getLink();
                            }

                            // getBooleanQueryParameter is false when a parameter is absent or set
                            // to "false" or "0". Both "invitedby" and "referrerName" must pass
                            // that test.
                            if (deepLink != null && deepLink.getBooleanQueryParameter("invitedby", false) && deepLink.getBooleanQueryParameter("referrerName", false)) {
                                String logEvent = "";
                                // An empty string is passed when no logEvent parameter is given.
                                if (deepLink.getBooleanQueryParameter("logEvent", false)) {
                                    logEvent = deepLink.getQueryParameter("logEvent");
                                }
                                l0.a1(MapsActivity.this, deepLink.getQueryParameter("invitedby"), deepLink.getQueryParameter("referrerName"), logEvent);
                            }
                        }
                    });
        }
    }

    public final void openSurvey(Task task) {
        // Opens the survey only for a successful task with a non-null result. That result must be
        // a JSONArray, or the cast throws.
        if (task.isSuccessful()) {
            if (task.getResult() != null) {
                Intent intent = new Intent(this, SurveyTransportType.class);
                intent.putExtra("extra-config-ciudad", cityConfig);
                intent.putExtra("extra-survey-items", ((JSONArray) task.getResult()).toString());
                startActivity(intent);
            }
        }
    }

    public final void openSearchPreview(LatLng latLng, boolean negative, boolean geoDeeplink) {
        Intent searchPreview = new Intent(this, SearchPreviewActivity.class);
        searchPreview.putExtra("extra-config-ciudad", cityConfig);
        searchPreview.putExtra("extra-geo-deeplink", geoDeeplink);
        searchPreview.putExtra("extra-force-send-as-end-location", negative);
        ArrayList<FavPlace> favPlacesfiltered = new ArrayList<>();

        for (FavPlace favPlace : favPlaces) {
            // Favorite places at GeoPoint(0, 0) are left out of the list.
            if (!favPlace.getLocation().equals(new GeoPoint(0, 0))) {
                favPlacesfiltered.add(favPlace);
            }
        }

        searchPreview.putExtra("extra-fav-places", favPlacesfiltered);

        if (UalabeeUser.getInstance().getLocation() != null) {
            // The point becomes the start only with a known user location, a non-null point, l0.Q
            // at most 50 and negative false. Every other case sends it as the end, even when
            // latLng is null.
            if (latLng != null && l0.Q(latLng, new LatLng(UalabeeUser.getInstance().getLocation().getLatitude(), UalabeeUser.getInstance().getLocation().getLongitude())) <= 50 && !negative) {
                searchPreview.putExtra("extra-start-location-address", currentAddress);
                searchPreview.putExtra("position-a", latLng);
            } else {
                searchPreview.putExtra("extra-end-location-address", currentAddress);
                searchPreview.putExtra("position-b", latLng);
            }
        } else {
            searchPreview.putExtra("extra-end-location-address", currentAddress);
            searchPreview.putExtra("position-b", latLng);
        }

        searchPreview.putExtra("bike-stations", bikeStations);

        // The icon extras are sent only for custom icons; otherwise the preview receives none.
        if (hasCustomIcons) {
            searchPreview.putExtra("extra-bitmap-icon-a", cityName);
            searchPreview.putExtra("extra-bitmap-icon-b", deviceId);
            searchPreview.putExtra("extra-icon-a-width", iconAWidth);
            searchPreview.putExtra("extra-icon-a-height", iconAHeight);
            searchPreview.putExtra("extra-icon-b-anchor-x", iconBAnchorX);
            searchPreview.putExtra("extra-icon-b-anchor-y", iconBAnchorY);
            searchPreview.putExtra("extra-icon-a-anchor-x", cameraZoom);
            searchPreview.putExtra("extra-icon-a-anchor-y", iconAAnchorY);
            searchPreview.putExtra("extra-icon-b-width", iconBWidth);
            searchPreview.putExtra("extra-icon-b-height", iconBHeight);
        }

        // Falls back to adList, which can still be null before ads are loaded.
        searchPreview.putExtra("ads-array", this.adsArray.isEmpty() ? this.adList : this.adsArray);
        searchPreview.putExtra("ads-rotation-time-stop-details", MapsActivity.adRotationMillis);

        startActivity(searchPreview);
    }

    /**
     * Guarda la dirección actual y actualiza el estado de los anuncios.
     */
    public final synchronized void setLocationAddress(String address) {
        // The address is dropped if cityConfig or googleMap is still missing.
        if (cityConfig != null && googleMap != null) {
            restoreMapView();
            currentAddress = address;
            updateAdsStatus(googleMap.getCameraPosition().zoom);
        }
    }

    public final void loadRoutines() {
        // The routines are cleared before reloading, so the old list is not kept while the load
        // runs.
        UalabeeUser.getInstance().setRoutines(new ArrayList<>());
        UalabeeUser.loadRoutines(this).addOnCompleteListener(this::onNotifPrefsChecked);
    }

    public EditText commentInput;
    public CardView fabEndRoute;
    public JSONArray routes;
    public LinearLayout alertTypeBottomSheet;
    public ExtendedFloatingActionButton actionFab;
    /**
     * Default bounds, used by onAddressSelected when the city's own bounds cannot be built.
     */
    public LatLngBounds mapBounds = new LatLngBounds(boundsSouthWest, boundsNorthEast);
    public boolean isFirstLaunch = true;
    public long lastEventTime = 0L;
    public boolean backEnabled = false;
    public boolean zoomOut = false;

    /**
     * Opens the card's page and logs the same "check_cards_balance" event as checkCardsBalance.
     * Latitude and longitude are sent only when the user location is known.
     */
    public final void openCardWebView(CardType cardType, ConfigCiudad cityConf, View mapView) {
        Intent in = new Intent(this, WebViewActivity.class);
        String ctName = cardType.getName();
        in.putExtra("title", getString(pe.treep.app.R.string.card_name, ctName));
        in.putExtra("url", cardType.getUrl());
        in.putExtra("extra-config-ciudad", cityConf);
        startActivity(in);
        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        bundle.putInt("card_type_id", cardType.getCardTypeId());
        bundle.putString("card_type_name", cardType.getName());
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConf.getCityId()));
        l0.O0(this, "check_cards_balance", bundle);
    }

    // Recarga Online
    public final void openOnlineRecharge(String checkoutUrl, Task task) {
        // The custom token is appended with "&", so checkoutUrl must already carry a query string.
        // A missing "customToken" key or a failed task is only logged, and no screen opens.
        if (task.isSuccessful()) {
            try {
                Intent in = new Intent(this, WebViewActivity.class);
                String url = checkoutUrl + "&custom_token=" + ((JSONObject) task.getResult()).getString("customToken");
                in.putExtra("title", getString(pe.treep.app.R.string.online_recharge));
                in.putExtra("extra-config-ciudad", cityConfig);
                in.putExtra("url", url);
                in.putExtra("open-by", 0);
                in.putExtra("extra-hide-share-action", true);
                startActivity(in);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            task.getException().printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(task.getException());
        }
    }

    /**
     * Removes each marker from the map and from the list, so stopMarkers only ever holds live
     * markers.
     */
    public final void clearStationMarkers() {
        Iterator<Marker> markerIterator = stopMarkers.iterator();
        while (markerIterator.hasNext()) {
            Marker marker = markerIterator.next();
            marker.remove();
            markerIterator.remove();
        }
    }

    /**
     * Logs the balance-check event after checkConfigAndProceed. cardType and cityConf must not be
     * null.
     */
    public final void checkCardsBalance(CardType cardType, ConfigCiudad cityConf, View mapView) {
        checkConfigAndProceed();
        Bundle bundle = new Bundle();
        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        bundle.putInt("card_type_id", cardType.getCardTypeId());
        bundle.putString("card_type_name", cardType.getName());
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConf.getCityId()));
        l0.O0(this, "check_cards_balance", bundle);
    }

    /**
     * On failure the error is only recorded. Nothing further is retried or loaded.
     */
    public final void onTokenEnsured(Integer connCount, Task task) {
        if (task.isSuccessful()) {
            ensureAuthAndLoad(connCount);
        } else {
            FirebaseCrashlytics.getInstance().recordException(task.getException());
        }
    }

    /**
     * For an empty alert list nothing happens and alertId stays pending. When the id matches,
     * alertId is cleared, so the fetch branch cannot fire later in the loop.
     */
    public void showPendingAlert() {
        for (Alert alert : (ArrayList<Alert>) alerts) {
            if (alert.getAlertId().equals(alertId)) {
                g dialog = new g(this, alert, this.getClass().getName(), String.valueOf(cityConfig.getCityId()));
                dialog.show();
                // A latitude of exactly 0 is taken as "no location", so the dialog is shown
                // without moving the camera.
                if (alert.getLocation().getLatitude() != 0) {
                    moveCameraTo(MapAction.ALERT, new LatLng(alert.getLocation().getLatitude(), alert.getLocation().getLongitude()), 0, null);
                }
                alertId = null;
            } else if (alertId != null && alerts.get(alerts.size() - 1).equals(alert)) {
                // The pending alert is not in the loaded list, so it is fetched on its own
                fetchAlert(alertId);
            }
        }
    }

    /**
     * Only enabled missions are fetched. Saving happens on a separate thread, and only missions
     * not already stored (by equals) are inserted. If getAll returns null, nothing is inserted.
     */
    public final void loadMaintenanceMissions() {
        l0.h0().collection("/global/maintenance/missions").whereEqualTo("enabled", Boolean.TRUE).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    final ArrayList<Mission> missions = new ArrayList<>();
                    for (QueryDocumentSnapshot snapshot : task.getResult()) {
                        missions.add(new Mission(snapshot));
                    }
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            e missionDao = l0.Y(MapsActivity.this).missionDao();
                            final List savedMissions = missionDao.getAll();
                            for (Mission mission : missions) {
                                if (savedMissions != null && !savedMissions.contains(mission)) {
                                    missionDao.g(mission);
                                }
                            }
                        }
                    })).start();
                }
            }
        });
    }

    /**
     * Removes the temporary markers from the map before emptying the list. Clearing the list alone
     * would leave them drawn.
     */
    public final void clearTempMarkers() {
        for (Marker marker : (ArrayList<Marker>) markers) {
            marker.remove();
        }
        markers.clear();
    }

    /**
     * The touch is consumed only when leaving full-screen mode. Otherwise the map handles it
     * normally.
     */
    public final boolean onMapTouch(View view, MotionEvent event) {
        if (fullScreenMode) {
            exitFullScreen();
            return true;
        }
        return false;
    }

    public final void onConfirmLocation(LatLng selectedLocation, Dialog dialog, View view) {
        onDestinationSelected(selectedLocation);
        dialog.dismiss();
    }

    /**
     * All existing station markers are removed first, even when the method returns early. At zoom
     * 15 or less, or with no stations, the map is left without station markers.
     */
    public final void refreshBikeStations(float currentZoom, LatLng currentCenterLocation) {
        Iterator<Marker> markerIterator;
        for (markerIterator = stopMarkers.iterator(); markerIterator.hasNext(); markerIterator.remove()) {
            Marker marker = markerIterator.next();
            marker.remove();
        }
        if (currentZoom <= 15) {
            return;
        }
        if (bikeStations.size() == 0) {
            return;
        }
        final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(bikeIconUrl))
                .build();
        final DataSource dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            // Only stations within 800 m of the map center get a marker
            public final void addStationMarkers(LatLng center, float zoom, Bitmap logo) {
                try {
                    Bitmap stopRing = l0.x(MapsActivity.this, Color.parseColor(MapsActivity.getStationColor(MapsActivity.this)), 16, 16, 3);
                    int size = l0.o0(25.0F, MapsActivity.this);
                    for (CityBikesStation station : (ArrayList<CityBikesStation>) MapsActivity.getBikeStations(MapsActivity.this)) {
                        if (l0.Q(center, new LatLng(station.getLat(), station.getLng())) <= 800) {
                            Marker stationMarker = MapsActivity.getGoogleMap(MapsActivity.this).addMarker(new MarkerOptions()
                                    .position(new LatLng(station.getLat(), station.getLng()))
                                    .icon(BitmapDescriptorFactory.fromBitmap(l0.M(stopRing, size, size)))
                                    .zIndex(5f)
                                    .visible(false));
                            // Kept in stopMarkers so the next refresh or clearStationMarkers
                            // removes it from the map.
                            MapsActivity.getStopMarkers(MapsActivity.this).add(stationMarker);
                            if (zoom >= 19) {
                                size = l0.o0(35.0F, MapsActivity.this);
                            }
                            stationMarker.setIcon(l0.w(MapsActivity.this, logo, station.getBikesAvailable(), size));
                            stationMarker.setTag(station);
                            stationMarker.setVisible(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onFailureImpl(DataSource source) {
                if (source != null) {
                    source.close();
                }
            }

            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                // Only the final decoded result is used. Markers are added on the UI thread,
                // because the subscriber runs on the calling executor.
                if (dataSource.isFinished() && bitmap != null) {
                    Log.d("MapsActivity", "refreshMarkersBikeStations / onNewResultImpl, URL: " + request.getSourceUri());
                    MapsActivity.this.runOnUiThread(() -> addStationMarkers(currentCenterLocation, currentZoom, bitmap));
                    dataSource.close();
                }
            }
        }, CallerThreadExecutor.getInstance());
    }

    /**
     * The returned task always completes with an empty string, whether the user was already signed
     * in or sign-in succeeded or failed. It never fails, so callers cannot tell these cases apart
     * through it.
     */
    public final Task initUser() {
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource<>();
        UalabeeUser.getInstance().initialize(this, Boolean.FALSE, false)
                .addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    UalabeeUser.getInstance().setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
                    m0.b(MapsActivity.this.getApplicationContext());
                    if (!FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                        MapsActivity.getProfileImage(MapsActivity.this).setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
                        MapsActivity.getMenuProfileImage(MapsActivity.this).setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
                        Level userLevel = null;
                        // Level text fallback order: the name of the matching level, then the raw
                        // stored level id, then the literal "level_1" when the level list is
                        // empty, then the first level's name.
                        for (Level candidate : (List<Level>) l0.k) {
                            if (candidate.getId().equals(UalabeeUser.getInstance().getLevel())) {
                                userLevel = candidate;
                                break;
                            }
                        }
                        if (userLevel != null) {
                            MapsActivity.getLevelText(MapsActivity.this).setText(userLevel.getName());
                        } else if (UalabeeUser.getInstance().getLevel() != null) {
                            MapsActivity.getLevelText(MapsActivity.this).setText(UalabeeUser.getInstance().getLevel());
                        } else if (l0.k.isEmpty()) {
                            MapsActivity.getLevelText(MapsActivity.this).setText("level_1");
                        } else {
                            MapsActivity.getLevelText(MapsActivity.this).setText(((Level) l0.k.get(0)).getName());
                        }
                        MapsActivity.getScoreText(MapsActivity.this).setText(String.valueOf(UalabeeUser.getInstance().getScore()));
                        l0.U();
                        final boolean showRoutinesOnboarding = FirebaseRemoteConfig.getInstance().getBoolean("show_routines_onboarding");
                        UalabeeUser.loadRoutines(MapsActivity.this).addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task routinesTask) {
                                if (showRoutinesOnboarding) {
                                    MapsActivity.getRoutinesBanner(MapsActivity.this).setVisibility(l0.B1(MapsActivity.this) && UalabeeUser.getInstance().getRoutines().isEmpty() ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
                    }
                    // This runs right after loadRoutines starts. That callback completes later and
                    // can still set the banner's visibility after this line hides it.
                    if (MapsActivity.getSharedPrefs(MapsActivity.this).contains("show-routines-on-profile")
                            && MapsActivity.getSharedPrefs(MapsActivity.this).getBoolean("show-routines-on-profile", false)) {
                        MapsActivity.getRoutinesBanner(MapsActivity.this).setVisibility(View.GONE);
                    }
                    // Reached only for an already signed-in user. The sign-in branch completes the
                    // same source from its own callback.
                    taskCompletionSource.trySetResult("");
                } else {
                    l0.S0(MapsActivity.this).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task signInTask) {
                            if (!signInTask.isSuccessful()) {
                                Log.e("MapsActivity", signInTask.getException().toString(), signInTask.getException());
                                FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "MapsActivity.onComplete:Route: " + l0.k0());
                                FirebaseCrashlytics.getInstance().recordException(signInTask.getException());
                            } else {
                                UalabeeUser.getInstance().updateIdToken();
                                UalabeeUser.getInstance().setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
                                System.out.println("task.toString() = " + signInTask);
                            }
                            taskCompletionSource.trySetResult("");
                        }
                    });
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * This does nothing unless the camera was moved for a report. Clearing cameraMoved first makes
     * repeated calls harmless.
     */
    public final void hideReportPanel() {
        if (!cameraMoved) {
            return;
        }
        cameraMoved = false;
        anchorView.setVisibility(View.GONE);
        mapContainer.animate()
                .translationY(0)
                .setDuration(500)
                .setInterpolator(new AnticipateOvershootInterpolator());
        // isAnimating stops overlapping calls from each starting a top-bar animation. It is reset
        // in onAnimationEnd, which also removes the listener.
        if (!isAnimating) {
            isAnimating = true;
            int th2 = alertsTopBar.getHeight();
            alertsTopBar.animate()
                    .translationY(th2 * -1)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            MapsActivity.getBottomPanel(MapsActivity.this).setVisibility(View.GONE);
                            animation.removeAllListeners();
                            MapsActivity.setAnimating(MapsActivity.this, false);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        }
        markerBitmap = null;
        photoView.setImageBitmap(null);
        descriptionText.setVisibility(View.VISIBLE);
        btnMyLocation.setImageResource(pe.treep.app.R.drawable.ic_photo_camera_white_24px);
        for (ReportType rt : (ArrayList<ReportType>) reportTypes) {
            rt.setSelected(false);
        }
        // A new adapter is set after every type is deselected, so the list redraws with no
        // selection.
        alertTypesRecycler.setAdapter(new W0(reportTypes, this::selectReportType, LinearLayout.LayoutParams.WRAP_CONTENT, true, 11.0F, l0.o0(42.0F, this)));
        commentInput.setText("");
        durationLabel.setText(getString(pe.treep.app.R.string.duration));
        pendingStopName = null;
        clearStationMarkers();
        cameraPaddingSet = false;
        // Bottom padding is bottomPaddingDp scaled by 1.1, and the container adds 8 before
        // scaling. For example, 56 gives 61.6 for the map and (56 + 8) * 1.1 = 70.4 for the
        // container. The top padding is the sheet height minus 40.
        googleMap.setPadding(0, alertReportBottomSheet.getHeight() - l0.o0(40.0F, this), 0, (int) l0.I((float) (bottomPaddingDp * 1.1), this));
        bottomSheetContainer.setPadding(0, alertReportBottomSheet.getHeight() - l0.o0(40.0F, this), 0, (int) l0.I((float) ((bottomPaddingDp + 8) * 1.1), this));
        bottomNav.clearAnimation();
        bottomNav.animate().translationY(0).setDuration(500);
        mainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Peek height 0 together with the collapsed state hides the report sheet completely before the
     * panel is reset.
     */
    public final void hideBottomSheet(View view) {
        alertReportSheet.setPeekHeight(0, true);
        alertReportSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        hideReportPanel();
    }

    // Retries getting a valid token up to four times before closing the screen
    public void ensureAuthAndLoad(Integer connCount) {
        if (UalabeeUser.getInstance().getFirebaseIdToken() == null) {
            if (connCount < 4) {
                UalabeeUser.getInstance().ensureValidToken(MapsActivity.this)
                        .addOnCompleteListener(task -> onTokenEnsured(connCount, task));
                return;
            } else {
                finish();
                return;
            }
        }

        // Takes this path instead of the route sync: favourites are reloaded with a fresh adapter.
        if (!l0.B1(MapsActivity.this)) {
            placesAdapter = null;
            loadFavPlaces();
            return;
        }
        // Route points are synced only on API 24+ and only when a city config is loaded. Otherwise
        // nothing further happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConfigCiudad config = this.cityConfig;
            if (config != null) {
                C.Companion.S(config).addOnCompleteListener(new OnCompleteListener() {
                    public final void onRoutesSynced(Task task) {
                        if (task.isSuccessful()) {
                            l0.s1(UalabeeApplication.getAppContext(), true, MapsActivity.getCityConfig(MapsActivity.this),
                                    MapsActivity.getRoutePoints(MapsActivity.this));
                            MapsActivity.setCityLocked(MapsActivity.this, true);
                        }
                    }

                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            ArrayList result = (ArrayList) task.getResult();
                            if (task.getException() == null && result != null) {
                                MapsActivity.setRoutePoints(MapsActivity.this, result);
                                // Once onRoutesSynced succeeds it marks the city as locked, so
                                // later completions skip this sync.
                                if (!MapsActivity.isCityLocked(MapsActivity.this)) {
                                    Tasks.whenAllComplete(l0.s1(UalabeeApplication.getAppContext(), false,
                                            MapsActivity.getCityConfig(MapsActivity.this), MapsActivity.getRoutePoints(MapsActivity.this)))
                                            .addOnCompleteListener(syncTask -> onRoutesSynced(syncTask));
                                }
                                // The adapter is cleared first so the refresh builds a new one
                                // from the updated data.
                                MapsActivity.this.placesAdapter = null;
                                MapsActivity.refreshFavPlaces(MapsActivity.this);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Synchronized so overlapping selections do not interleave the bounds check and the loadTask
     * swap. It silently does nothing until both the city config and the map are available.
     */
    public final synchronized void onAddressSelected(LatLng selectedLocation) {
        if (this.cityConfig == null) {
            return;
        }
        if (googleMap == null) {
            return;
        }
        // If the city corners make the LatLngBounds constructor throw (it rejects a southwest
        // latitude above the northeast one), the corners are retried swapped. If both attempts
        // fail, the default mapBounds stays in use.
        LatLngBounds mBounds = mapBounds;
        try {
            LatLng southWest = new LatLng(this.cityConfig.getMapConf().getMapSouthwestLat(), this.cityConfig.getMapConf().getMapSouthwestLng());
            LatLng northEast = new LatLng(this.cityConfig.getMapConf().getMapNortheastLat(), this.cityConfig.getMapConf().getMapNortheastLng());
            mBounds = new LatLngBounds(southWest, northEast);
        } catch (Exception e) {
            try {
                LatLng southWest = new LatLng(this.cityConfig.getMapConf().getMapSouthwestLat(), this.cityConfig.getMapConf().getMapSouthwestLng());
                LatLng northEast = new LatLng(this.cityConfig.getMapConf().getMapNortheastLat(), this.cityConfig.getMapConf().getMapNortheastLng());
                mBounds = new LatLngBounds(northEast, southWest);
                e.printStackTrace();
            } catch (Exception ex) {
                e.printStackTrace();
            }
        }
        if (mBounds.contains(selectedLocation)) {
            moveCameraTo(MapAction.CENTER_ON_ADDRESS, selectedLocation, 0, null);
            ConfigCiudad config = this.cityConfig;
            // City id 8 only centers the camera and never requests directions.
            if (config != null && config.getCityId() != 8) {
                // A new CancellationTokenSource is made only once the previous load has completed.
                // While a load is still running, the new request shares its token. loadTask starts
                // as a task that never completes, so the first call uses the initial source.
                if (loadTask.isComplete()) {
                    cancellationSource = new CancellationTokenSource();
                }
                loadTask = requestDirections(this.cityConfig, selectedLocation, LocationRole.REPORT, cancellationSource.getToken());
            }
        } else {
            // The second argument 0 is passed through to showSnackbar unchanged.
            showSnackbar("El destino debe estar dentro de " + this.cityConfig.getCityName() + "!", 0);
        }
        // The adapter is detached while the text is cleared, so setting the empty text does not
        // start filtering or open the dropdown. It is then reattached for the next search.
        searchInput.setAdapter(null);
        searchInput.setText("");
        searchInput.setAdapter(searchAdapter);
    }

    public ImageView btnClose;
    public LinearLayout linearLayoutMensaje;
    public File cacheFile;
    public LinearLayout layoutIncluido;
    public RecyclerView routesRecyclerView;
    public TextView addressText2;
    public ImageView alertPhotoView;
    /**
     * Null here is distinct from an empty list. A city change resets it to null.
     */
    public ArrayList adList = null;

    /**
     * This leaves full-screen mode. The report button is only re-extended and shown when camera
     * padding was set and the button is hidden. The favourite button shrinks 16 s later.
     */
    public final void exitFullScreen() {
        if (cameraPaddingSet && !addReportFab.isShown()) {
            addReportFab.extend();
            addReportFab.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFabFavorite(MapsActivity.this).shrink();
                }
            }, 16000);
            fabRoute.setVisibility(View.GONE);
            fabSecondary.setVisibility(View.INVISIBLE);
        }
        fullScreenMode = false;
        bottomPanelLayout.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.INVISIBLE);
        // The collapse is posted so it runs after the views made visible here are laid out.
        alertDetailsSheet.post(this::collapseStopSheet);
        requestLastLocation2();
        // Runs after the branch above, so fabSecondary always ends up visible.
        fabSecondary.setVisibility(View.VISIBLE);
        findViewById(R.id.home_bottom_navigation).setVisibility(View.VISIBLE);
    }

    /**
     * A peek height of 0 followed by collapsing hides the sheet completely rather than leaving a
     * strip. The same sequence closes it in onUserReportSent and onBackPressed.
     */
    public final void onSheetCloseClick(View view) {
        alertReportSheet.setPeekHeight(0, true);
        alertReportSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        hideReportPanel();
    }

    /**
     * The loading dialog is dismissed on every path before any other UI is shown.
     */
    public final void onUserReportSent(JSONObject finalData, Task task) {
        if (task.isSuccessful()) {
            // Task completed successfully
            JSONObject jsonObject = (JSONObject) task.getResult();
            System.out.println("jsonObject = " + jsonObject);

            if (loadingDialog2 != null) {
                loadingDialog2.dismiss();
            }

            if (jsonObject != null) {
                try {
                    // A "429" result keeps the report sheet open, shows the sending-alert dialog
                    // and re-enables the map container. Any other result closes the sheet and
                    // shows the share dialog.
                    if (jsonObject.getString("result").equals("429")) {
                        Dialog dialog = createSendingAlertDialog(this);
                        mapContainer.setEnabled(true);
                        dialog.show();
                    } else {
                        alertReportSheet.setPeekHeight(0, true);
                        alertReportSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        hideReportPanel();

                        FirebaseAuth firebaseauth = FirebaseAuth.getInstance();
                        FirebaseUser user = firebaseauth.getCurrentUser();
                        String displayName = user.getDisplayName();

                        showReportCreatedDialog("https://app.example/user_reports/" + jsonObject.getString("report_id") + "?invitedby=" + UalabeeUser.getInstance
                                        ().getUserId() + "&referrerName=" + Uri.encode(displayName) +
                                        "&logEvent=share_user_report",
                                "Reporte de " + ((TextView) etaText).getText().toString() + " - " +
                                        (finalData.getString("address")),
                                "Reportado por " + UalabeeUser
                                        .getInstance().getDisplayName() + ", " + new PrettyTime().format(new Date()),
                                finalData, this);

                        // Top padding matches the header height. The bottom value is
                        // bottomPaddingDp raised by 10% before it goes through l0.I, so 200
                        // becomes 220.
                        googleMap.setPadding(0, mapContainer2.getHeight(), 0, (int) l0.I((float) (bottomPaddingDp * 1.1), this));
                        double lat = finalData.getJSONObject("report_location").getDouble("lat");
                        double lng = finalData.getJSONObject("report_location").getDouble("lng");

                        LatLng latLng = new LatLng(lat, lng);
                        moveCameraTo(MapAction.SHOW_USER_REPORT_AFTER_OF_SAVE, latLng, 0f, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Toast.makeText(this, R.string.sending_alert_failed, Toast.LENGTH_SHORT).show();
            }

        } else {
            // Task failed with an exception
            if (loadingDialog2 != null) {
                loadingDialog2.dismiss();
            }
            Toast.makeText(this, R.string.sending_alert_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Markers are removed from the map, but the list still holds them afterwards.
     */
    public void removeAllMarkers() {
        for (Marker marker : (ArrayList<Marker>) markers) {
            marker.remove();
        }
    }

    /**
     * This centers the camera on the address after putting it in the search box.
     */
    public final synchronized void setSearchTextAndCenter(String address, LatLng latLng) {
        // Desactivar temporalmente el adaptador para no mostrar sugerencias
        searchInput.setAdapter(null);
        // Establecer el texto (no disparará el adaptador)
        searchInput.setText(address);
        // Reactivar el adaptador para futuras búsquedas
        searchInput.setAdapter(searchAdapter);
        moveCameraTo(MapAction.CENTER_ON_ADDRESS, latLng, 0f, null);
    }

    /**
     * Null or anonymous users go to l0.o1 instead of the card screen. Signed-in users only reach
     * it for city ids 1, 13, 29 or 22, and only when the card_balance resource is true.
     */
    public final void openCardBalance() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = auth.getCurrentUser();

        if(firebaseUser == null || firebaseUser.isAnonymous()){
            l0.o1(this, false , true);
        } else {
            if((cityConfig.getCityId() == 1 || cityConfig.getCityId() == 13 || cityConfig.getCityId() ==29 || cityConfig.getCityId() ==22) && getResources().getBoolean(R.bool.card_balance)
            ){
                Intent intent = new Intent(this, CardsActivity.class);
                intent.putExtra("extra-config-ciudad", this.cityConfig);
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.card_balance_disabled, Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void updateRecentList(final int idConsulta , final Object o , final ArrayList list) {
        if (routesRecyclerView.getAdapter() != null) {
            // The list is copied before affectedRoutes is cleared, because the caller may pass
            // affectedRoutes itself. Clearing first would then empty the source as well.
            ArrayList auxList = new ArrayList(list);
            affectedRoutes.clear();
            affectedRoutes.addAll(auxList);
            // Setting the adapter to null before attaching a new one forces every row to rebind.
            // This only happens when an adapter was already set.
            routesRecyclerView.setAdapter(null);
            routesRecyclerView.setAdapter(new com.microsoft.clarity.N4.g(affectedRoutes, true));
        }
        // This fade-in runs whether or not the list was replaced above.
        if (affectedRoutes.size() <= 1) {
            addressText2.animate().setDuration(200).alpha(1.0f).start();
        }
    }

    /**
     * Only a ResolvableApiException can open the settings dialog. Other exceptions, and a failure
     * to send the intent, are ignored.
     */
    public final void resolveLocationError(final Exception exception) {
        if (exception instanceof ResolvableApiException) {
            try {
                ((ResolvableApiException) exception).startResolutionForResult(this, 27);
            } catch (IntentSender.SendIntentException ex) {
                // Pass.
            }
        }
    }

    public final void resetMyLocationButton() {
        myLocationFab.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_round_my_location_24px));
        G.Companion.E(false);
    }

    public void updateUserReportMarker(UserReport userReport, final Marker marker) {
        try {
            Uri uri = Uri.parse(userReport.getIconUrl());

            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .build();

            DataSource dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                public final void onBitmapReady(UserReport userReport, Bitmap image, Marker marker) {
                    try {
                        // The image can arrive before the map is ready: the marker is drawn once it is.
                        if (getGoogleMap(MapsActivity.this) == null) {
                            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> onBitmapReady(userReport, image, marker));
                            return;
                        }

                        Bitmap icon;
                        float alpha = 1f;

                        // The icon size follows the zoom level. Above 18 it is 24, above 16 it is
                        // 20, above 14 it is 16, and at 14 or below a small dot is used. Reports
                        // with status 0 get an orange dot at half opacity.
                        float zoom = getGoogleMap(MapsActivity.this).getCameraPosition().zoom;
                        if (zoom > 18) {
                            icon = l0.z(userReport, 24f, image, MapsActivity.this);
                        } else if (zoom > 16) {
                            icon = l0.z(userReport, 20f, image, MapsActivity.this);
                        } else if (zoom > 14) {
                            icon = l0.z(userReport, 16f, image, MapsActivity.this);
                        } else {
                            if (userReport.getStatusId() == 0) {
                                alpha = 0.5f;
                                icon = l0.x(MapsActivity.this, MapsActivity.this.getResources().getColor(R.color.alert_holo_orange_light), 6, 6, 2);
                            } else {
                                icon = l0.x(MapsActivity.this, MapsActivity.this.getResources().getColor(R.color.smallDotColor), 6, 6, 2);
                            }
                        }

                        // A null marker means the report is not on the map yet. A new marker is
                        // tagged with its report, faded in from 0 to 1 and added to getStopList.
                        // An existing marker only gets its alpha and icon replaced.
                        if (marker == null) {
                            MarkerOptions markerOptions = new MarkerOptions()
                                    .position(new LatLng(userReport.getLat(), userReport.getLng()))
                                    .anchor(0.5f, 0.5f)
                                    .zIndex(6);

                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                            Marker newMarker = getGoogleMap(MapsActivity.this).addMarker(markerOptions);
                            newMarker.setTag(userReport);
                            newMarker.setAnchor(0.5f, 0.5f);

                            // animaciones
                            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(newMarker, "alpha", 0f, 1f);
                            alphaAnim.setDuration(500);
                            alphaAnim.start();

                            getStopList(MapsActivity.this).add(newMarker);
                        } else {
                            marker.setAlpha(alpha);
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onFailureImpl(DataSource source) {
                    FirebaseCrashlytics.getInstance().recordException(source.getFailureCause());
                }

                @Override
                public void onNewResultImpl(Bitmap bitmap) {
                    // Only a finished data source with a non-null bitmap updates the marker.
                    // Intermediate results are ignored.
                    if (dataSource.isFinished() && bitmap != null) {
                        Log.d("MapsActivity", "updateUserReportMarker / userReport.getIconUrl(): " + imageRequest.getSourceUri());
                        // The subscriber runs on the caller thread executor, which is not
                        // necessarily the main thread. The marker and map work therefore hops to
                        // the UI thread.
                        runOnUiThread(() -> onBitmapReady(userReport, bitmap, marker));
                    }
                }
            }, CallerThreadExecutor.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(final int requestCode , final int resultCode , final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        umaPreferences.getBoolean("core.uma.shared.preferences.initialized", false);

        // Several cases fall through on purpose. 3 runs into 19, 20 runs into 26 and then 13, and
        // 25 runs into 27. Inserting or reordering cases changes what those results also trigger.
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent("android.intent.action.SENDTO");
                    intent.setType("message/rfc822");
                    // The stored pic.jpg from the app's external files directory is attached. When
                    // no mail app is installed, a snackbar is shown instead.
                    intent.setData(Uri.parse("mailto:contact@support.example?subject=" + Uri.encode("Android (" + Build.VERSION.RELEASE + "): Incidencia")));
                    intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(getExternalFilesDir(null), "pic.jpg")));

                    try {
                        startActivity(Intent.createChooser(intent, "Enviar mail a " + getString(R.string.app_name)));
                    } catch (ActivityNotFoundException ex) {
                        showSnackbar("No tienes un cliente de e-mail instalado", -1);
                    }
                }
                break;

            case 3:
                updateProfileUI();
                loadFavPlaces();
                cityLocked = false;
                ensureAuthAndLoad(0);
                l0.r1(this, true, cityConfig.getCityId());

                // Cancelling the login drops the pending route request.
                if (resultCode == RESULT_CANCELED) {
                    isRouteLocked = false;
                }

                // The flag is cleared before the post, so route details reopen at most once, 2 s
                // later, and only for a non-anonymous user.
                if (isRouteLocked && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                    isRouteLocked = false;
                    new Handler().postDelayed(this::showRouteDetails, 2000);
                }

                if (isDialogShown) {
                    isDialogShown = false;
                    l0.Z0(this, cityConfig);
                }
                // fall through
            case 19:
                if (data != null && data.getBooleanExtra("extra-log-in", false)) {
                    updateProfileUI();
                    loadFavPlaces();
                }
                break;

            case 5:
                if (resultCode == RESULT_OK) {
                    // The open bottom sheet is dismissed before the place is saved.
                    BottomSheetDialogFragment fragment = bottomSheetFragment;
                    if (fragment != null) {
                        fragment.dismiss();
                    }
                    savePlace(
                            data.getStringExtra("location-name"),
                            data.getParcelableExtra("location-position"),
                            data.getStringExtra("extra-place-type"),
                            data.getStringExtra("extra-place-address")
                    );
                }
                break;

            case 17:
                // Photo taken for the report: scale it to the preview size
                if (resultCode == RESULT_OK) {
                    final int w = alertPhotoView.getWidth();
                    final int h = alertPhotoView.getHeight();

                    BitmapFactory.Options localBitmapOptions2 = new BitmapFactory.Options();

                    // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
                    // returns no pixels. It must be cleared again before the real decode, or that
                    // decode returns no bitmap either.
                    localBitmapOptions2.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(cacheFile.getPath(), localBitmapOptions2);

                    final int originalWidth = localBitmapOptions2.outWidth;
                    final int originalHeight = localBitmapOptions2.outHeight;

                    // Taking the smaller of the two ratios keeps both decoded sides at least as
                    // large as the preview. For example, a 4000x3000 photo in an 800x400 view
                    // gives min(5, 7) = 5.
                    int sampleSize = Math.min(originalWidth / w, originalHeight / h);

                    localBitmapOptions2.inJustDecodeBounds = false;
                    localBitmapOptions2.inSampleSize = sampleSize;

                    localBitmapOptions2.inPurgeable = true;

                    markerBitmap = BitmapFactory.decodeFile(cacheFile.getPath(), localBitmapOptions2);

                    alertPhotoView.setImageDrawable(new BitmapDrawable(getResources(), markerBitmap));
                    descriptionText.setVisibility(View.GONE);
                    btnClose.setImageResource(R.drawable.ic_clear_white_24px);
                }
                break;

            case 20:
                bottomSheetFragment.dismiss();
                if (data != null) {
                    suggestEditRoutine(
                            data.getStringExtra("location-name"),
                            data.getParcelableExtra("location-position"),
                            data.getParcelableExtra("extra-place")
                    );
                }
                // fall through
            case 26:
                if (data != null) {
                    // A complete change reloads everything now. A partial change only refreshes
                    // the adapters after 3 s.
                    if (data.getBooleanExtra("stop_fav_changed_complete", false)) {
                        ensureAuthAndLoad(0);
                        if (placesAdapter != null && busStopAdapter != null) {
                            placesAdapter.notifyDataSetChanged();
                            busStopAdapter.notifyDataSetChanged();
                        }

                    } else if (data.getBooleanExtra("stop_fav_changed", false)) {
                        new Handler().postDelayed(MapsActivity.this::refreshAdapters, 3000);
                    }
                }
                // fall through
            case 13:
                if (resultCode == 1) {
                    // Reset the favourite places to the empty home and work entries
                    LinkedHashMap dummy = new LinkedHashMap();
                    UalabeeUser.getInstance().setFavRoutes(dummy, this);
                    favPlaces.clear();
                    FavPlace home = new FavPlace("", "", new GeoPoint(0, 0), cityConfig
                            .getCityId(), "home", null);

                    favPlaces.add(home);

                    FavPlace work = new FavPlace("", "", new GeoPoint(0, 0), cityConfig
                            .getCityId(), "work", null);

                    favPlaces.add(work);

                    // The copy is taken before the placeholder is added, so busStopAdapter.x only
                    // ever receives the home and work entries.
                    ArrayList favPlacesAux = (ArrayList) favPlaces.clone();

                    // The add-place placeholder is appended only when the favourite menu redesign
                    // flag is off.
                    if(!FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")) {
                        FavPlace mockup = new FavPlace("", "add_place_placeholder", new
                                GeoPoint(0, 0), cityConfig.getCityId(), "add_place_placeholder", null);

                        favPlaces.add(mockup);
                    }

                    if (blockedItems != null) {
                        blockedItems.clear();
                    }

                    placesAdapter.notifyDataSetChanged();
                    busStopAdapter.notifyDataSetChanged();
                    busStopAdapter.x(favPlacesAux);
                    // This call runs on its own thread so it does not block the UI.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            l0.Y(MapsActivity.this).savedPlaceDao().deleteAll();
                        }
                    }).start();

                    contentFrame.setVisibility(View.GONE);
                } else {
                    // Same rule as the city picker: without a stored city the activity cannot stay
                    // open.
                    if (prefs.getInt("pref-current-city", -1) == -1) {
                        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                break;

            case 14:
                if (data != null) {
                    if (data.getBooleanExtra("extra-log-in", false)) {
                        initUser();
                        loadFavPlaces();
                    }
                    // One result can carry both a login and a report to focus. Both are handled.
                    String userReportId = data.getStringExtra("extra-user-report_id");
                    if (userReportId != null && !userReportId.isEmpty()) {
                        focusUserReport(userReportId);
                    }
                }
                break;

            case 22:
                // City selection
                if (resultCode == RESULT_OK) {
                    try {
                        cityConfig = ((ConfigCiudad) data.getParcelableExtra("extra-config-ciudad"));
                        City city = ((City) data.getParcelableExtra("extra-city"));
                        Country country = ((Country) data.getParcelableExtra("extra-country"));

                        // Link data that came back with the city result is copied onto the
                        // activity intent, so it is still available after the city switch.
                        if (data.getData() != null && data.getScheme() != null) {
                            getIntent().setData(data.getData());
                        }

                        // Temporary markers and ad lists are cleared before the new config is
                        // applied, and reports are cleared before they are reloaded. This keeps
                        // data from the old city off the new map.
                        if (cityConfig != null) {
                            clearTempMarkers();
                            adList = null;
                            adsArray = new ArrayList();

                            System.out.println("ADS clean");

                            applyCityConfig(cityConfig, false);
                            userReports.clear();
                            requestLastLocation2();
                            loadConfigAndReports();
                            scrollView.scrollTo(0, 0);
                            bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            ensureAuthAndLoad(0);
                            loadFavPlaces();
                            updateRecommendations(alerts, userReports);
                            cityChanged = true;
                        } else {
                            Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no stored city (the -1 default) there is nothing to show, so the
                    // activity closes.
                    if (prefs.getInt("pref-current-city", -1) == -1) {
                        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                break;

            case 23:
                if (resultCode == 1) {
                    checkForAppUpdate();
                }
                break;

            case 25:
                if (data != null) {
                    String userReportId = data.getStringExtra("extra-user-report_id");
                    if (userReportId != null && !userReportId.isEmpty()) {
                        focusUserReport(userReportId);
                    }
                }
                // fall through
            case 27:
                new Handler().postDelayed(this::updateMyLocationButton, 100); // 100 ms
                break;

            default:
                break;
        }
    }

    /**
     * Pending tasks are cancelled before anything else. Back then undoes the first matching state
     * in this order: full screen, visible report button, expanded sheet, moved camera. Only when
     * none applies does the activity close.
     */
    @Override
    public void onBackPressed() {

        cancelPendingTasks();

        if (fullScreenMode) {
            exitFullScreen();

        } else if (addReportFab.getVisibility() == View.VISIBLE) {
            // The click runs first so its own handler closes the report flow before the buttons
            // are swapped.
            addReportFab.performClick();
            addReportFab.setVisibility(View.GONE);
            fabRoute.setVisibility(View.VISIBLE);
            fabSecondary.setVisibility(View.VISIBLE);

        } else if (bottomSheetBehavior2.getState() ==  BottomSheetBehavior.STATE_EXPANDED) {
            scrollView.scrollTo(0, 0);
            bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);

        } else if (cameraMoved) {
            alertReportSheet.setPeekHeight(0, true);
            alertReportSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            hideReportPanel();
        } else {
            super.onBackPressed();
        }
    }

    public LinearLayout heartbeatContainer;
    public SharedPreferences appPrefs;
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
                                        new PrettyTime().formatUnrounded(new Date(System.currentTimeMillis() - (60 * 60 * 24 * 30) * 1000L));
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
                                                    String joinedDate = new PrettyTime().formatUnrounded(sdf.parse(document.getString("creation_time")));
                                                    userCreationTime = sdf.parse(document.getString("creation_time")).getTime();
                                                    joinedSince.setText(Html.fromHtml(getString(R.string.heartbeat_joined_since, joinedDate)));
                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    String joinedDate = new PrettyTime().formatUnrounded(new Date(System.currentTimeMillis() - (60 * 60 * 24 * 30) * 1000L));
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
                                            String joinedDate = new PrettyTime().formatUnrounded(new Date(System.currentTimeMillis() - (60 * 60 * 24 * 30) * 1000L));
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
                                for (Iterator iterator = favPlaces2.iterator(); iterator.hasNext(); ) {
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


    private static final double DEFAULT_RANGE_METERS = 1000;

    private static final String PREF_KEY_FIRST_LAUNCH = "pref-key-first-launch";
    private static final String PREF_DATA_COLLECTION_ALERT_SAVED = "data_collection_alert_saved";

    private static final String PREF_WAS_SURVEY_COMPLETE = "was-transport-type-survey-completed";
    private static final String PREF_TIME_SURVEY_LAUNCHED = "transport-type-survey-timestamp";
    private static final String LOCATION_PERM_GRANTED_VALUE_TRUE = "true";
    private static final String LOCATION_PERM_GRANTED_VALUE_FALSE = "false";
    public final ConnectivityReceiver connectivityReceiver2 = new ConnectivityReceiver();
    /**
     * Static, so it is shared by every instance; it keeps countDownTimer from being started twice.
     * onPause clears it and onResume sets it.
     */
    public static boolean cityTimerActive;
    public Dialog busyDialog;
    public ArrayList<UserReport> userReports = new ArrayList<>();
    public ArrayList<FavPlace> favPlaceList = new ArrayList<>();
    public boolean isKeyboardVisible2;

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
            alarmRev.scheduleAlarm(this, 0);
        }

        // Only the key's presence is tested, not its value. The alarm is set once, and the stored
        // false only marks that it happened.
        if (!preferences.contains(PREF_KEY_FIRST_LAUNCH)) {
            AlarmManagerBroadcastReceiver alarmRev = new AlarmManagerBroadcastReceiver();

            alarmRev.scheduleAlarm(this, 1);
            preferences.edit().putBoolean(PREF_KEY_FIRST_LAUNCH, false).apply();
        }

        boolean dataCollectionFeatureEnabled = rc.getBoolean("goascendal_enabled") && getResources().getBoolean(R.bool.data_collection_enabled);
        boolean dataCollectionAlertSaved = preferences.getBoolean(PREF_DATA_COLLECTION_ALERT_SAVED, false);
        // The flag is saved before the alarm is set, so this runs at most once even if scheduling
        // fails.
        if (dataCollectionFeatureEnabled && !dataCollectionAlertSaved) {
            preferences.edit().putBoolean(PREF_DATA_COLLECTION_ALERT_SAVED, true).apply();
            AlarmManagerBroadcastReceiver alarmRev = new AlarmManagerBroadcastReceiver();
            alarmRev.scheduleAlarm(this, 3);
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
            alarm.scheduleAlarm(this, 5);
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
                JSONObject report = triggerBuildReportObject(MapsActivity.this);
                if (report != null) callHandleJsonObject(MapsActivity.this, report);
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

    /**
     * Stop markers from drawStopMarkers. Each one is removed from the map before it leaves this
     * list, so the list and the map stay in step.
     */
    public final ArrayList<Marker> routeMarkers = new ArrayList<>();
    /**
     * Heartbeat markers from drawHeartbeatMarkers. Each one carries its ConnectionHeartbeat as
     * tag.
     */
    public final ArrayList<Marker> favPlaces2 = new ArrayList<>();
    public Dialog sendRateDialog, alertDialog;


    /**
     * Compartir la aplicación con Dynamic Links
     */
    public final void shareApp() {

        // city_id is read from the city config later, so sharing waits until it is loaded.
        if (cityConfig == null) {
            Toast.makeText(MapsActivity.this, R.string.please_wait, Toast.LENGTH_LONG).show();
            return;
        }

        // When l0.B1 returns false, l0.o1 is called and nothing is shared or shown.
        if (!l0.B1(MapsActivity.this)) {
            l0.o1(MapsActivity.this, false, true);
            return;
        }

        // The link is built asynchronously. The bar is hidden in the success listener, once the
        // chooser has started.
        progressBar.setVisibility(View.VISIBLE);

        FirebaseUser uAuth = FirebaseAuth.getInstance().getCurrentUser();
        String referrer = uAuth.getDisplayName();
        // The display name can be null. In that case the nickname is used in the link and in the
        // preview title.
        if (referrer == null) {
            referrer = UalabeeUser.getInstance().getNickname();
        }

        // The query carries the inviter's user id, their name and the analytics event name.
        String deepLink = "https://" + getString(R.string.deep_link_host) + "/invite/?invitedby=" + UalabeeUser.getInstance().getUserId() + "&referrerName=" + Uri.encode(referrer) + "&logEvent=app_share";
        String domainUriPrefix = getString(R.string.domain_uri_prefix);

        // Play Services Task listeners added without an executor run on the main thread, so the UI
        // can be touched from them directly.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(deepLink))
                .setDomainUriPrefix(domainUriPrefix)
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder()
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder(getString(R.string.ios_bundle_id))
                                .setAppStoreId(getString(R.string.app_store_id))
                                .build())
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle("¡" + referrer + " te ha invitado a " + getString(R.string.app_name) + "!")
                                .setDescription("La app colaborativa para moverte en la ciudad")
                                .build())
                .buildShortDynamicLink()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Error handling
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                    @Override
                    public void onSuccess(ShortDynamicLink shortDynamicLink) {
                        // Get a short Link
                        Bundle bundleGA = new Bundle();
                        bundleGA.putString("user_id", UalabeeUser.getInstance().getUserId());
                        bundleGA.putString("os", "android");
                        if (UalabeeUser.getInstance().getLocation() != null) {
                            bundleGA.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                            bundleGA.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }
                        bundleGA.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                        bundleGA.putString("user_gender", UalabeeUser.getInstance().getGender());
                        bundleGA.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                        bundleGA.putString("share_from", "maps_activity_menu"); // share from
                        l0.O0(MapsActivity.this, "app_share", bundleGA);

                        Uri shortLink = shortDynamicLink.getShortLink();
                        String shareTxt = "Toda la información del transporte en tiempo real." +
                                " *¡Descarga la app gratis ahora!*\uD83D\uDC4C " + shortLink.toString();
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTxt);
                        // With no app able to handle ACTION_SEND, the chooser start throws
                        // ActivityNotFoundException and a status message is shown instead.
                        try {
                            startActivity(Intent.createChooser(sharingIntent, "¡Comparte la app con tus amig@s!"));
                            getProgressBar(MapsActivity.this).setVisibility(View.GONE);
                        } catch (ActivityNotFoundException e) {
                            showStatus(MapsActivity.this, "No tienes una app para compartir", -1);
                        }
                    }
                });
    }

    /**
     * Añade o quita la foto del reporte
     */
    public final void toggleReportPhoto(View view) {
        // A null bitmap means no photo is attached, so a tap starts the camera. Otherwise a tap
        // discards the attached photo.
        if (markerBitmap == null) {
            // Añadir foto
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no camera app installed, resolveActivity returns null and the tap does nothing.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile;
                try {
                    // mkdirs returns false when the folder already exists, so its result is not
                    // checked.
                    File directory = new File(getFilesDir().getPath() + "/images/reports");
                    directory.mkdirs();
                    // Fixed name: each capture overwrites the previous temporary picture.
                    photoFile = new File(directory, "tmp_report_pic.webp");
                    //noinspection ResultOfMethodCallIgnored
                    photoFile.createNewFile();
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "pe.treep.app.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // The camera result comes back tagged with request code 17.
                    startActivityForResult(takePictureIntent, 17);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.error_accessing_files, Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            // Reset foto
            markerBitmap = null;
            // Restores the empty state: description visible and camera icon back.
            photoView.setImageBitmap(null);
            descriptionText.setVisibility(View.VISIBLE);
            btnMyLocation.setImageResource(R.drawable.ic_photo_camera_white_24px);
        }
    }

    /**
     * Abre la actividad de Mis Lugares Favoritos
     */
    public final void openPlacesActivity() {
        Intent intent = new Intent(this, PlacesActivity.class);
        ArrayList<FavPlace> newArray = new ArrayList<>();
        for (FavPlace fp : favPlaces) {
            // A GeoPoint of (0, 0) marks a favourite with no location, and such entries are not
            // passed on.
            if (!fp.getLocation().equals(new GeoPoint(0, 0))) {
                newArray.add(fp);
            }
        }
        intent.putExtra("bike-stations", bikeStations);
        intent.putParcelableArrayListExtra("extra-fav-places", newArray);
        intent.putParcelableArrayListExtra("extra-favorite_stops", blockedItems);
        intent.putExtra("extra-config-ciudad", cityConfig);
        // Icon extras are added only when custom icons exist.
        if (hasCustomIcons) {
            intent.putExtra("extra-bitmap-icon-a", cityName);
            intent.putExtra("extra-bitmap-icon-b", deviceId);
            intent.putExtra("extra-icon-a-width", iconAWidth);
            intent.putExtra("extra-icon-a-height", iconAHeight);
            intent.putExtra("extra-icon-b-anchor-x", iconBAnchorX);
            intent.putExtra("extra-icon-b-anchor-y", iconBAnchorY);
            intent.putExtra("extra-icon-a-anchor-x", cameraZoom);
            intent.putExtra("extra-icon-a-anchor-y", iconAAnchorY);
            intent.putExtra("extra-icon-b-width", iconBWidth);
            intent.putExtra("extra-icon-b-height", iconBHeight);
        }
        intent.putExtra("ads-array", adsArray);
        intent.putExtra("ads-rotation-time-stop-details", adRotationMillis);
        startActivity(intent);
    }

    /**
     * Replaces all stop markers with one per stop. Markers are created hidden and shown once their
     * icon is set, so no default pin flashes. Below zoom 16, stops of transport type 1 or 2 get a
     * small dot. All others are sized with zoom * 0.6, e.g. 15 gives 9.0.
     */
    public final void drawStopMarkers(ArrayList<Stop> stops, float zoom) {
        // Removing through the iterator avoids ConcurrentModificationException.
        Iterator<Marker> iterator = routeMarkers.iterator();
        while (iterator.hasNext()) {
            Marker marker = iterator.next();
            marker.remove();
            iterator.remove();
        }
        for (Stop stop : stops) {
            // A bad color or coordinate string throws here. That stop is recorded and skipped, and
            // the rest are still drawn.
            try {
                float dp = l0.I(8.0F, this);
                Bitmap baseBitmap = l0.x(this, Color.parseColor(stop.getTransportType().getColor()), 16, 16, 3);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(Double.parseDouble(stop.getStopLat()), Double.parseDouble(stop.getStopLon())));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.visible(false);
                markerOptions.zIndex(2.0f);
                Marker m = googleMap.addMarker(markerOptions);
                if (zoom < 16f && (stop.getTransportType().getTransportTypeId() == 1 || stop.getTransportType().getTransportTypeId() == 2)) {
                    m.setIcon(BitmapDescriptorFactory.fromBitmap(l0.M(baseBitmap, (int) dp, (int) dp)));
                    m.setVisible(true);
                } else {
                    setStopMarkerIcon(stop, m, zoom * 0.6f);
                }
                // The Stop is kept as tag so the marker can be mapped back to its stop.
                m.setTag(stop);
                m.setZIndex(3.0f);
                routeMarkers.add(m);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Expects a String under "key" and a CharSequence under "name". Other types throw
     * ClassCastException.
     */
    public final void applyDuration(HashMap hashMap) {
        System.out.println("duration = " + hashMap);
        pendingStopName = (String) hashMap.get("key");
        durationLabel.setText((CharSequence) hashMap.get("name"));
    }

    /**
     * Records the review time when l0.B1 allows it. Then a score of 4 or more opens the store
     * prompt, and anything lower opens the feedback dialog with that score. The rating dialog is
     * dismissed last.
     */
    public final void handleSmileRating(SmileRating smileRating, Dialog dialog, View view) {

        appLastReview = true;
        if (l0.B1(this)) {
            Map<String, Object> updates = new HashMap<>();
            // The timestamp is set by the Firestore server, not by the device clock.
            updates.put("app_last_review", FieldValue.serverTimestamp());
            DocumentReference userRef = l0.h0().document("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
            // Merge keeps the user's other fields. A failure is only recorded, and the rating flow
            // goes on regardless.
            userRef.set(updates, SetOptions.merge())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful() && task.getException() != null) {
                                FirebaseCrashlytics.getInstance().recordException(task.getException());
                            }
                        }
                    });
        }

        int score = smileRating.getRating();
        if (score >= 4) { // Good
            showRatePlaystoreDialog(score);
        } else { // BAD
            showSendRateDialog(score);
        }
        dialog.dismiss();
    }

    /**
     * Precondition: cityConfig is non-null, since its city id is read with no check. Only a
     * signed-in, non-anonymous user reaches the favourites editor.
     */
    public final void onSelectFavPlacesClicked() {
        Bundle bundleGA = new Bundle();
        bundleGA.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundleGA.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundleGA.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundleGA.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundleGA.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundleGA.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundleGA.putString("city_id", String.valueOf(cityConfig.getCityId()));
        l0.O0(MapsActivity.this, "select_fav_places_button", bundleGA);
        if (FirebaseAuth.getInstance().getCurrentUser() != null && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
            showEditFavoritesSheet();
        } else {
            l0.o1(MapsActivity.this, false, true);
        }
    }

    /**
     * Fades out the previous heartbeat markers and adds new ones from the JSON. Size steps by
     * zoom: below 18 gives 5, below 19 gives 7, otherwise 8. For example, zoom 18.5 gives 7.
     */
    public final void drawHeartbeatMarkers(JSONArray jsonArray, float zoom) {

        // The token resolves to a single ConnectionHeartbeat, and Gson maps each JSON object to
        // one instance.
        Type listType = new TypeToken<ConnectionHeartbeat>() {
        }.getType();
        Iterator<Marker> iterator = favPlaces2.iterator();
        while (iterator.hasNext()) {
            Marker marker = iterator.next();
            // Alpha goes from 1 to 0 over 300 ms. The marker is removed from the map only when the
            // fade ends.
            ObjectAnimator animator = ObjectAnimator.ofFloat(marker, "alpha", new float[]{1.0f, 0f}).setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        marker.remove();
                        iterator.remove();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(jsonObject.getDouble("lat"), jsonObject.getDouble("lng")));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.visible(false);
                markerOptions.zIndex(0f);
                Marker mapMarker = googleMap.addMarker(markerOptions);

                float dp = 4f;
                if (zoom < 18) dp = 5f;
                else if (zoom < 19) dp = 7f;
                else if (zoom >= 19) dp = 8f;
                // A missing "custom_marker_url" throws JSONException, and that entry is not added
                // to favPlaces2.
                setHeartbeatMarkerIcon(jsonObject.getString("custom_marker_url"), mapMarker, dp);

                ConnectionHeartbeat connectionHeartbeat = new Gson().fromJson(jsonObject.toString(), listType);
                // The URL is set on the parsed object explicitly, after Gson has run.
                connectionHeartbeat.setCustom_marker_url(jsonObject.getString("custom_marker_url"));
                mapMarker.setTag(connectionHeartbeat);
                favPlaces2.add(mapMarker);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public final void showDurationPicker(View view) {
        u picker = u.d();
        picker.show(getSupportFragmentManager(), "report_set_duration");
        // The picker's result map goes to applyDuration.
        picker.f(hashMap -> applyDuration(hashMap));
    }

    public final void showOriginOrDestinationDialog(LatLng latLng) {
        // Nothing opens until the map is ready, or while cameraMoved is set.
        if (googleMap == null) {
            return;
        }

        if (cameraMoved) {
            return;
        }

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_origin_or_destination);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.show();

        // Only the destination button is wired here.
        dialog.findViewById(R.id.btnDestination).setOnClickListener(view -> onConfirmLocation(latLng, dialog, view));
    }

    public final void showRatePlaystoreDialog(int score) {
        alertDialog = new Dialog(this);
        alertDialog.setContentView(R.layout.dialog_rate_playstore);
        TextView subtitle = alertDialog.findViewById(R.id.subtitle);
        String subtitleContent = getString(R.string.store_rate_prompt, getString(R.string.app_name));
        subtitle.setText(subtitleContent);
        // Throws at once if the dialog has no window, instead of failing later.
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // The close button sends the review together with the score that opened this dialog.
        alertDialog.findViewById(R.id.btn_close).setOnClickListener(view -> sendAppReview(score, view));
        alertDialog.show();
    }

    /**
     * Abre el diálogo para reportar
     */
    public final void onReportButtonClicked(View view) {
        reportFabTooltip.removeAllViews();
        // apply() writes the preference asynchronously.
        preferences.edit().putBoolean("show-report-tooltip", false).apply();

        Bundle bundleGA = new Bundle();
        bundleGA.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundleGA.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundleGA.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundleGA.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundleGA.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundleGA.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundleGA.putString("city_id", String.valueOf(cityConfig.getCityId()));
        bundleGA.putString("from", "MapsActivity");
        l0.O0(MapsActivity.this, "map_report_button_clicked", bundleGA);

        // Three outcomes. When l0.B1 is false, l0.o1 is called. When it is true but the profile is
        // not set up, C.Companion.b0 gets the city id. Otherwise the report sheet opens.
        if (!l0.B1(this) || !UalabeeUser.getInstance().isInitProfileSetup()) {
            if (!l0.B1(this)) {
                l0.o1(MapsActivity.this, false, true);
            } else {
                C.Companion.b0(cityConfig.getCityId(), this);
            }
        } else {
            handleSheetAction();
        }
    }

    public final void scheduleAlarmIfSuccessful(Task<Boolean> task) {
        // getResult is unboxed, so a null Boolean would throw NullPointerException. It is read
        // only after success is confirmed.
        if (task.isSuccessful() && task.getResult()) {
            new AlarmManagerBroadcastReceiver().scheduleAlarm(MapsActivity.this, 4);
        }
    }

    public final void onSendFeedbackClicked() {
        if (cityConfig == null) {
            Toast.makeText(MapsActivity.this, R.string.please_wait, Toast.LENGTH_LONG).show();
            return;
        }

        Bundle bundleGA = new Bundle();
        bundleGA.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundleGA.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundleGA.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundleGA.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundleGA.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundleGA.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundleGA.putString("city_id", String.valueOf(cityConfig.getCityId()));
        l0.O0(MapsActivity.this, "send_feedback", bundleGA);
        // -1 is passed where handleSmileRating passes the user's rating.
        showSendRateDialog(-1);
    }

    public final void showSendRateDialog(int score) {
        sendRateDialog = new Dialog(this);
        sendRateDialog.setContentView(R.layout.dialog_send_rate);
        TextView subtitleView = sendRateDialog.findViewById(R.id.subtitle);
        // The subtitle is shown only when l0.B1 returns false.
        if (!l0.B1(getApplicationContext()))
            subtitleView.setVisibility(View.VISIBLE);
        else
            subtitleView.setVisibility(View.GONE);

        sendRateDialog.setCancelable(true);
        sendRateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        EditText etRate = sendRateDialog.findViewById(R.id.etRate);
        Button btnEnviar = sendRateDialog.findViewById(R.id.btnEnviar);
        Button btnCallSchedule = sendRateDialog.findViewById(R.id.btnCallSchedule);
        // Remote Config returns false for a missing key, so the call button stays hidden until the
        // flag is set.
        if (FirebaseRemoteConfig.getInstance().getBoolean("contact_call_enabled")) {
            btnCallSchedule.setVisibility(View.VISIBLE);
        } else {
            btnCallSchedule.setVisibility(View.GONE);
        }
        btnCallSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is read at click time, so config fetched after the dialog opened still
                // applies.
                String url = FirebaseRemoteConfig.getInstance().getString("contact_call_url");
                Intent intent;
                intent = new Intent(MapsActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", getString(R.string.schedule_call));
                startActivity(intent);
                getProgressDialog(MapsActivity.this).dismiss();
            }
        });
        // The typed text and the score are captured for sendFeedback.
        btnEnviar.setOnClickListener(view -> sendFeedback(etRate, score, view));
        sendRateDialog.show();
    }

    public final void onFeedbackClicked(View view) {
        onSendFeedbackClicked();
    }

    public final void hideReportTooltip() {
        // Fades the banner to alpha 0 over 3 s. It keeps its place in the layout, because only
        // alpha changes.
        activeUsersBanner.animate()
                .alpha(0.0f)
                .setDuration(3000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
    }


    public View contentView;
    public Route currentRoute;
    public int selectedTab;

    public final void sendHeartbeat() {
        // Nothing is fetched until a city config is set.
        if (cityConfig == null) {
            return;
        }
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task fetchTask) {
                // This runs whether or not the fetch succeeded. The keys below are read from
                // whatever config is active at that point.
                FirebaseRemoteConfig.getInstance().activate();
                long interval = FirebaseRemoteConfig.getInstance().getLong("connection_heartbeat_interval");
                long minCount = FirebaseRemoteConfig.getInstance().getLong("connection_heartbeat_min_count");
                long latestHbSentAt = getSharedPrefs(MapsActivity.this).getLong("pref-key-latest-heartbeat-time", 0L);
                PrintStream out = System.out;
                out.println("latestHbSentAt = " + latestHbSentAt);
                out.println("interval = " + interval);
                if (!shouldForceHeartbeat(MapsActivity.this)) {
                    // Throttle: when the last send lies within `interval` ms of now, no request is
                    // made and the stored count is reused. With interval 300000, a send at T and
                    // now T+120000, T >= T-180000 holds, so the call is skipped. A missing time
                    // reads as 0, which lets the first attempt through.
                    if (latestHbSentAt >= System.currentTimeMillis() - interval) {
                        out.println("hb: interval has not passed yet: interval: " + interval + ", sent at: " + latestHbSentAt + ". diff: "
                                + (System.currentTimeMillis() - interval));
                        // The stored count defaults to 1. Only a count strictly greater than
                        // minCount shows the banner, and an equal one hides the bar.
                        long storedCount = getSharedPrefs(MapsActivity.this).getLong("pref-key-latest-heartbeat-count", 1L);
                        if (storedCount > minCount) {
                            showActiveUsersCount(MapsActivity.this, storedCount);
                        } else {
                            getBottomBar(MapsActivity.this).setVisibility(View.GONE);
                        }
                        return;
                    }
                } else {
                    // The force flag is cleared before the send, so it covers a single attempt.
                    // The send time is written only on success, so a failed attempt leaves the
                    // earlier time in place.
                    setForceHeartbeat(MapsActivity.this, false);
                }
                try {
                    out.println("Trying to send heartbeat...");
                    JSONObject heartbeat = new JSONObject();
                    heartbeat.put("city_id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
                    heartbeat.put("custom_heartbeat_marker_id",
                            PreferenceManager.getDefaultSharedPreferences(MapsActivity.this)
                                    .getInt("pref-key-heartbeat-icon-id", 1));
                    // The photo URL is sent only when this check passes and the signed-in account
                    // has a photo.
                    if (l0.B1(MapsActivity.this) && FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl() != null) {
                        heartbeat.put("user_photo_url",
                                FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
                    }
                    heartbeat.put("user_nickname", UalabeeUser.getInstance().getNickname());
                    if (UalabeeUser.getInstance().getLocation() != null) {
                        heartbeat.put("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                        heartbeat.put("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                    }
                    S.b(heartbeat).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task sendTask) {
                            if (sendTask.isSuccessful()) {
                                JSONObject result = (JSONObject) sendTask.getResult();
                                // The bar is hidden on every successful reply. It comes back only
                                // through the banner path when the new count exceeds minCount.
                                getBottomBar(MapsActivity.this).setVisibility(View.GONE);
                                if (result != null) {
                                    try {
                                        // If this read throws, the stored count keeps its previous
                                        // value and the banner is not reshown.
                                        long activeCount = result.getLong("result");
                                        getSharedPrefs(MapsActivity.this).edit()
                                                .putLong("pref-key-latest-heartbeat-count", activeCount).apply();
                                        if (activeCount > minCount) {
                                            showActiveUsersCount(MapsActivity.this, activeCount);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                // This is stamped on every successful task, even when the result
                                // is null or "result" cannot be read. Either way the next sends
                                // are throttled.
                                getSharedPrefs(MapsActivity.this).edit()
                                        .putLong("pref-key-latest-heartbeat-time", System.currentTimeMillis()).apply();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    public final void onRefillDialogClick(Dialog dialog, View view) {
        int id = view.getId();
        // Both known buttons dismiss the dialog. Clicks with any other id leave it open.
        if (id == R.id.btnOnlineRecharge) {
            this.startCardRecharge();
            dialog.dismiss();
        } else if (id == R.id.btnShowRefillSpots) {
            this.requestLocationAndCenter();

            // This only acts when the report FAB is hidden, so a repeat tap while it shows starts
            // no second 16 s timeout.
            if (!addReportFab.isShown()) {
                addReportFab.extend();
                addReportFab.show();
                new Handler().postDelayed(new RefillSpotsTimeout(this), 16000);
                fabRoute.setVisibility(View.GONE);
                // INVISIBLE keeps this button's layout space, while GONE on the route FAB frees
                // it.
                fabSecondary.setVisibility(View.INVISIBLE);
            }

            dialog.dismiss();
        }
    }

    public final void generateUserUuid() {
        if (this.umaPreferences.getBoolean("core.uma.shared.preferences.initialized", false)) {
            UUID.nameUUIDFromBytes(UalabeeUser.getInstance().getUserId().getBytes()).toString();
        }
    }

    public final void showTransportTypes(View v) {
        l0.p1(this, dataSources, this.cityConfig.getTransportTypes());
    }

    public final void showActiveUsersBanner(long heartBeatCount) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        boolean showActiveUsers = remoteConfig.getBoolean("show_active_users");
        boolean showOccupancyLevel = remoteConfig.getBoolean("show_occupancy_level");
        // The banner is set up only while the camera padding flag is unset and remote config
        // enables it. Otherwise the occupancy flag alone decides whether city data is loaded.
        if (!this.cameraPaddingSet && showActiveUsers) {
            activeUsersBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The list is read with get(0) and get(size - 1) below, so an empty list has
                    // to stop here.
                    if (l0.k.isEmpty()) {

                        //No se puede mostrar el seekbar porque el array está vacío
                        return;
                    }
                    Dialog dialog = new Dialog(MapsActivity.this);
                    dialog.setContentView(R.layout.dialog_active_users);
                    dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                    ((TextView) dialog.findViewById(R.id.online_users)).setText(String.valueOf(getSharedPrefs(MapsActivity.this).getLong("pref-key-latest-heartbeat-count", 1)));
                    TextView subtitle = dialog.findViewById(R.id.subtitle);
                    subtitle.setText(UalabeeApplication.getAppContext().getResources().getString(R.string.active_users_dialog_text, UalabeeApplication.getAppContext().getResources().getString(R.string.app_name)));
                    SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.progress_bar_user_level);
                    RelativeLayout seekBarContainer = (RelativeLayout) dialog.findViewById(R.id.progress_bar_container);
                    TextView messageUserLevel = dialog.findViewById(R.id.message_user_level);
                    if (l0.B1(MapsActivity.this)) {
                        // Cargar la imagen desde la URL
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(String.valueOf(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl())))
                                .build();

                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        DataSource dataSource = imagePipeline.fetchDecodedImage(request, MapsActivity.this);
                        dataSource.subscribe(new BaseBitmapDataSubscriber() {
                            @Override
                            public void onNewResultImpl(Bitmap bitmap) {
                                // Only a finished result with a bitmap is used; intermediate
                                // results are ignored. The callback runs on the caller-thread
                                // executor, so the view work is posted to the UI thread.
                                if (dataSource.isFinished() && bitmap != null) {
                                    Log.d("MapsActivity", "fadeInfadeOutActiveUsers / onNewResultImpl, URL: " + request.getSourceUri());
                                    MapsActivity.this.runOnUiThread(() -> {
                                        try {
                                            int size = l0.o0(35, MapsActivity.this);
                                            int borderSize = l0.o0(3, MapsActivity.this);
                                            Bitmap avatarBitmap = CropImage.n(Bitmap.createScaledBitmap(bitmap, size, size, true));

                                            // Crear un bitmap nuevo que contenga el avatar con el borde
                                            Bitmap customizedBitmap = l0.q(avatarBitmap, borderSize, getResources().getColor(R.color.violet_80));
                                            Drawable drawable = new BitmapDrawable(getResources(), CropImage.n(customizedBitmap));

                                            // The thumb is replaced whenever the image arrives,
                                            // which may be after the dialog is already showing.
                                            seekBar.setThumb(drawable);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        }
                                    });
                                    dataSource.close();
                                }
                            }

                            @Override
                            public void onFailureImpl(DataSource dataSource) {
                                if (dataSource != null) {
                                    dataSource.close();
                                }
                            }
                        }, CallerThreadExecutor.getInstance());
                        // This sorts the shared list in place, ascending by score. The
                        // first-greater search below depends on that order, and later readers of
                        // the list see it sorted.
                        Collections.sort(l0.k, new Comparator<Level>() {
                            @Override
                            public int compare(Level o1, Level o2) {
                                return (int) (o1.getScore() - o2.getScore());
                            }
                        });
                        // With a score of 0 the bar runs from 0 up to the lowest level's score.
                        if (UalabeeUser.getInstance().getScore() == 0) {
                            seekBar.setMax(((Level) l0.k.get(0)).getScore().intValue());
                            seekBar.setProgress(0);
                        } else {

                            Level level = null;
                            // We got the scores in ascending order so we look for the first score
                            // that is bigger than the user's score
                            for (Object item : l0.k) {
                                Level candidate = (Level) item;
                                if (candidate.getScore() > UalabeeUser.getInstance().getScore()) {
                                    level = candidate;
                                    break;
                                }
                            }
                            // No level lies above the score, so the bar spans 0 up to the top
                            // level. A score past it fills the bar, because SeekBar clamps
                            // progress to max.
                            if (level == null) {
                                seekBar.setMax(((Level) l0.k.get(l0.k.size() - 1)).getScore().intValue());
                                seekBar.setProgress((int) UalabeeUser.getInstance().getScore());
                            } else {
                                // The bar shows progress inside the current band. With levels 100,
                                // 250 and 500 and a score of 180, the next level is 250 and the
                                // previous one is 100, so max is 150 and progress is 80.
                                int levelIndex = l0.k.indexOf(level);
                                // Below the first level the band starts at 0.
                                Long previousLevelScore = levelIndex > 0 ? ((Level) l0.k.get(levelIndex - 1)).getScore() : Long.valueOf(0L);
                                seekBar.setMax((int) (level.getScore() - previousLevelScore));
                                seekBar.setProgress((int) (UalabeeUser.getInstance().getScore() - previousLevelScore));
                            }

                        }
                    } else {
                        seekBarContainer.setVisibility(View.GONE);
                        messageUserLevel.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subtitle.getLayoutParams();
                        params.bottomMargin = (int) l0.I(5, MapsActivity.this);
                        subtitle.setLayoutParams(params);
                    }

                    // The bar is display-only. Every touch is consumed, so the user cannot drag
                    // it.
                    seekBar.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true; //event consumed
                        }
                    });
                    Button dialogButton = (Button) dialog.findViewById(R.id.btn_close);
                    dialogButton.setOnClickListener(view -> {
                        dialog.dismiss();
                    });
                    dialog.show();
                }
            });
            activeUsersBanner.setBackground(getResources().getDrawable(R.drawable.rounded_bg_purple));

            TextView titleTextView = activeUsersBanner.findViewById(R.id.title);
            int variantId = getResources().getInteger(R.integer.variant_id);
            // Variant 1 fills the title with a different string than other variants. The count
            // goes in the same slot in both cases.
            if (variantId == 1) {
                titleTextView.setText(
                        getString(R.string.x_ualabees, heartBeatCount, getString(R.string.nickname_of_users))
                );
            } else {
                titleTextView.setText(
                        getString(R.string.x_ualabees, heartBeatCount, getString(R.string.toast_of_start_nearby_users))
                );
            }

            ((TextView) activeUsersBanner.findViewById(R.id.subtitle))
                    .setText(R.string.nearby_you);
            ImageView icon = activeUsersBanner.findViewById(R.id.icon);
            icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_sentiment_very_satisfied_white_24px));
            // Remove the background from the icon
            icon.setBackground(null);
            // The fade-in takes 3 s. The bottom bar becomes visible when it starts, and also when
            // it is cancelled, so it is not left hidden.
            activeUsersBanner.animate()
                    .alpha(1.0f)
                    .setDuration(3000)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            getBottomBar(MapsActivity.this).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            getBottomBar(MapsActivity.this).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
            // Activamos la animación después de un pequeño delay.
            new Handler(Looper.getMainLooper()).postDelayed(() -> fadeInfoBanner(showOccupancyLevel), 6000);
        } else if (showOccupancyLevel) {
            // This load returns early on its own when the camera padding flag is set.
            loadCityData();
        }
    }

    public final void onClearBottomBarClick(View v) {
        clearTempMarkers();
        restoreMapView();
        Bundle params = new Bundle();

        // Coordinates are added only when a location is known. The city id below needs cityConfig
        // to be non-null.
        if (UalabeeUser.getInstance().getLocation() != null) {
            params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }

        params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        params.putString("user_gender", UalabeeUser.getInstance().getGender());
        params.putString("user_id", UalabeeUser.getInstance().getUserId());
        params.putString("city_id", String.valueOf(cityConfig.getCityId()));

        l0.O0(this, "clear_bottom_bar", params);
    }

    public final void loadCityData() {
        // Same guard as the banner and bottom sheet: nothing loads while the camera padding flag
        // is set.
        if (cameraPaddingSet) {
            return;
        }
        // The fetch runs only while no distance is cached. Once one is set, later calls do
        // nothing.
        if (cachedDistance == null) {
            CitiesKt.getAvgVehicleOccupancy(cityConfig).addOnCompleteListener(task1 -> onCityDataLoaded(task1));
        }
    }

    public final void expandBottomSheet(View view) {
        // The sheet does not expand while the camera padding flag is set.
        if (cameraPaddingSet) return;
        bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public final void showReportTooltip() {
        boolean containsPreference = prefs.contains("show-report-tooltip");

        // The tooltip is shown when the key is absent or true. Only an explicit false suppresses
        // it.
        if (containsPreference && !prefs.getBoolean("show-report-tooltip", false)) {
            return;
        } else {
            ToolTipView.OnToolTipViewClickedListener listener;

            com.appenguin.onboarding.ToolTip reportTooltip = new com.appenguin.onboarding.ToolTip()
                    .withText(getString(R.string.alert_report_tooltip_text))
                    .withColor(getResources().getColor(R.color.holo_orange_light))
                    .withShadow()
                    .withTextColor(getResources().getColor(R.color.white))
                    .withAnimationType(com.appenguin.onboarding.ToolTip.AnimationType.FROM_TOP);
            ToolTipView tooltip = reportFabTooltip.showToolTipForView(reportTooltip, fabRoute);
            listener = new ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView tooltipView) {
                    MapsActivity.getTooltipLayout(MapsActivity.this).removeAllViews();
                    // Tapping the tooltip and the 10 s timeout both store false, so once it has
                    // been dismissed either way it is not shown again.
                    getSharedPrefs(MapsActivity.this).edit().
                            putBoolean("show-report-tooltip", false).apply();
                }
            };
            tooltip.setOnToolTipViewClickedListener(listener);
            reportFabTooltip.addView(tooltip);
            // The handler is kept in a field, replacing any earlier one.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tooltip.removeAllViews();
                    getSharedPrefs(MapsActivity.this).edit().
                            putBoolean("show-report-tooltip", false).apply();
                }
            }, 10000L);
        }
    }

    public final void onCityInfoClick(View v) {
        Bundle bundle = new Bundle();

        bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundle.putString("os", "android");
        bundle.putString("from", "menu");

        bundle.putString("from", "menu");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundle.putString("city_id", String.valueOf(cityConfig.getCityId()));

        l0.O0(this, "city_info_button", bundle);

        Intent intent = new Intent(this, CityInfoActivity.class);
        // The id is passed both on its own and inside the config extra.
        intent.putExtra("city-id", cityConfig.getCityId());
        intent.putExtra("extra-config-ciudad", cityConfig);
        startActivity(intent);
    }

    public final Task requestDirections(ConfigCiudad cityConfig, LatLng destination, LocationRole role, CancellationToken token) {
        if (role == LocationRole.REPORT) {
            // The adapter is detached while the placeholder text is set, so the text is not
            // matched against the suggestions. It is reattached right after.
            searchInput.setAdapter(null);
            searchInput.setText(R.string.loading_directions);
            searchInput.setAdapter(searchAdapter);
        } else if (role == LocationRole.DESTINATION) {
            statusText.setText(R.string.loading_directions);
        }
        // While the camera is moving no request is made and null is returned, so callers must
        // accept null. The loading text set above still applies.
        if (this.isCameraMoving) {
            return null;
        }
        Task task = x.b(cityConfig, destination, this, token);
        // The role and destination are captured here, so the completion handler knows which field
        // the resolved address belongs to.
        task.addOnCompleteListener(task1 -> onAddressResolved(role, destination, task1));
        return task;
    }

    public final void setHeartbeatMarkerIcon(String marker, Marker marker22, float height) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(marker))
                .build();

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource dataSource = imagePipeline.fetchDecodedImage(request, this);
        // The marker icon is only changed after the image has loaded. On failure the data source
        // is closed and the marker is left untouched.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
                if (dataSource.isFinished() && bitmap != null) {
                    Log.d("MapsActivity", "setHeartbeatMarkerIcon / getImagePipeline: " + request.getSourceUri());
                    MapsActivity.this.runOnUiThread(() -> {
                        try {
                            float scaledHeight = l0.I(height, MapsActivity.this);
                            int markerHeight = l0.o0(scaledHeight, MapsActivity.this);
                            // Width and height come from the same value, so the icon is square.
                            // With anchor 0.5, 0.5 it is centred on the position.
                            int markerWidth = l0.o0(scaledHeight, MapsActivity.this);

                            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, markerWidth, markerHeight, true);
                            marker22.setIcon(BitmapDescriptorFactory.fromBitmap(resizedBitmap));
                            marker22.setAnchor(0.5f, 0.5f);
                            marker22.setVisible(true);

                            // Agregar una animación para el marcador
                            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(marker22, "alpha", 0f, 1f);
                            fadeIn.setDuration(300);
                            fadeIn.start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    });
                    dataSource.close();
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        }, CallerThreadExecutor.getInstance());
    }

    public ImageView routinesRedDot;

    /**
     * Binds the screen before anything reads it: the preferences, the handlers and receivers,
     * the views of bindViews, and the fields under which other parts of the map reach the same
     * views (each alias below points at the view bindViews looked up for that job).
     */
    private void setupViews() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferences = prefs;
        uiHandler = new Handler(Looper.getMainLooper());
        handler2 = new Handler(Looper.getMainLooper());
        rootView = findViewById(android.R.id.content);
        contentView = rootView;
        loadingAnimation = findViewById(R.id.swipe_up_gesture);
        connectivityReceiver = new NetworkChangeReceiver();

        bindViews();

        locationChangeReceiver = providersChangedReceiver;
        bottomNavigationView = bottomNav;
        bottomSheetBehavior2 = homeSheetBehavior;
        interestPointSheetBehavior = homeSheetBehavior;
        mScrollView = scrollView;
        myLocationFab = fabMyLocation;
        addReportFab = clearFab;
        fabFavorite = clearFab;
        fabSecondary = searchPreviewFab;
        fab = fabRoute;
        searchInput = alertSearchActv;
        statusText = endingLocationText;
        dataSourceView = mapAttribution;
        bottomPanelLayout = mapAttributionContainer;
        overlayView = userCard;
        overlayView2 = loginCard;
        headerText = scoreText;
        distanceView = startMissionsButton;
        contentFrame = setupRoutinesLayout;
        arrowIcon = notificationRedDot;
        reportRecycler = favRoutesList;
        listLayout = affectedRoutesLoader;
        routePanel = FirebaseRemoteConfig.getInstance().getBoolean("ex_menu_changes") ? extendedMenuView : mapOverlay;
        // Report mode: its top bar (shown while a report is placed), the centre cross and the sheet.
        mapContainer2 = alertsTopBar;
        bottomPanel = alertsTopBar;
        anchorView = crosshairContainer;
        bottomSheetContainer = crosshairContainer;
        mapContainer = okButton;
        footerLayout = reportDurationButton;
        photoView = alertPicturePreview;
        alertPhotoView = alertPicturePreview;
        btnMyLocation = reportPictureIcon;
        btnClose = reportPictureIcon;
        descriptionText = takePictureText;
        commentInput = alertDescription;
        routesRecyclerView = affectedRoutesRecycler;
        addressText2 = emptyPlaceholderAffectedRoutes;
        headerLayout = progressLayout;
        // The report details sheet.
        etaText = userReportTitle;
        addressText = userReportAddress;
        countText = userReportText;
        countText2 = userReportAttribution;
        backgroundImage = userReportPicture;
        avatarImage = userReportTypePicture;
        cardContainer = validateButton;
        cardStop = chatButtonAlert;
        confirmButton = shareUserReportButton;
        favoritesContainer = badInfoButton;
        iconView = validateImage;
        bottomNavView = markerFocusMask;
        // Views only the home screen has, with no other name in bindViews.
        infoLayout = findViewById(R.id.info_layout);
        logoView = findViewById(R.id.logo_view);
        bannerLayout = findViewById(R.id.banner_layout);
        cardBalanceLayout = findViewById(R.id.card_balance_layout);
        profileRedDot = findViewById(R.id.profile_red_dot);
        missionsRedDot = findViewById(R.id.missions_red_dot);
        routinesRedDot = findViewById(R.id.routines_red_dot);
    }

    /**
     * Static accessors and triggers that the map's listeners and callbacks use, in the style of
     * the ones above: each reads or writes one field, or forwards to one instance method.
     */
    public static ConfigCiudad getCityConfig(MapsActivity mapsActivity) {
        return mapsActivity.cityConfig;
    }

    public static ConfigCiudad getCityConfig2(MapsActivity mapsActivity) {
        return mapsActivity.cityConfig;
    }

    public static ConfigCiudad getConfigCiudad(MapsActivity mapsActivity) {
        return mapsActivity.cityConfig;
    }

    public static ArrayList getAdsArray(MapsActivity mapsActivity) {
        return mapsActivity.adsArray;
    }

    public static ArrayList getAlerts(MapsActivity mapsActivity) {
        return mapsActivity.alerts;
    }

    public static ArrayList getGpsRoutesMap(MapsActivity mapsActivity) {
        return mapsActivity.gpsRoutes;
    }

    /** The city chosen in the city picker, sent on as the "city location". */
    public static ConfigCiudad getCityLocation(MapsActivity mapsActivity) {
        return mapsActivity.selectedCity;
    }

    public static Location getMyLocation(MapsActivity mapsActivity) {
        return mapsActivity.lastLocation;
    }

    public static View getContentView(MapsActivity mapsActivity) {
        return mapsActivity.contentView;
    }

    /** The news container of the home sheet, hidden when the city has no alerts or reports. */
    public static FrameLayout getMapContainer(MapsActivity mapsActivity) {
        return mapsActivity.alertsContainer;
    }

    public static Task getPendingTask(MapsActivity mapsActivity) {
        return mapsActivity.pendingTask;
    }

    public static AlertDialog getNoInternetDialog(MapsActivity mapsActivity) {
        return mapsActivity.alertDialog2;
    }

    public static AlertDialog setNoInternetDialog(MapsActivity mapsActivity, AlertDialog alertDialog) {
        mapsActivity.alertDialog2 = alertDialog;
        return alertDialog;
    }

    public static Route getRoute(MapsActivity mapsActivity) {
        return mapsActivity.route;
    }

    public static Route setRoute(MapsActivity mapsActivity, Route route) {
        mapsActivity.route = route;
        return route;
    }

    public static boolean isFavLinesLoading(MapsActivity mapsActivity) {
        return mapsActivity.favLinesLoading;
    }

    public static boolean setFavLinesLoading(MapsActivity mapsActivity, boolean loading) {
        mapsActivity.favLinesLoading = loading;
        return loading;
    }

    /** The list the favourite places are shown from. */
    public static ArrayList<FavPlace> getRouteList(MapsActivity mapsActivity) {
        return mapsActivity.favPlaces;
    }

    /** The user's favourite routes of the city, as last synced. */
    public static ArrayList getRoutePoints(MapsActivity mapsActivity) {
        return mapsActivity.routeList;
    }

    public static ArrayList setRoutePoints(MapsActivity mapsActivity, ArrayList routes) {
        mapsActivity.routeList = routes;
        return routes;
    }

    public static boolean isCityLocked(MapsActivity mapsActivity) {
        return mapsActivity.cityLocked;
    }

    /** Where the user reports were last loaded around. */
    public static LatLng getReportLatLng(MapsActivity mapsActivity) {
        return mapsActivity.reportLocation;
    }

    public static LatLng setReportLatLng(MapsActivity mapsActivity, LatLng latLng) {
        mapsActivity.reportLocation = latLng;
        return latLng;
    }

    /** Where the other users' heartbeats were last loaded around. */
    public static LatLng getCityCenter(MapsActivity mapsActivity) {
        return mapsActivity.cityCenter;
    }

    public static LatLng setCityCenter(MapsActivity mapsActivity, LatLng latLng) {
        mapsActivity.cityCenter = latLng;
        return latLng;
    }

    public static boolean setFavoriteOpen(MapsActivity mapsActivity, boolean open) {
        mapsActivity.favoriteOpen = open;
        return open;
    }

    /** The city's chat message count, read from the city document. */
    public static long getLastLocationTime(MapsActivity mapsActivity) {
        return mapsActivity.lastUpdateTime;
    }

    public static long setLastLocationTime(MapsActivity mapsActivity, long count) {
        mapsActivity.lastUpdateTime = count;
        return count;
    }

    public static long getLastCount(MapsActivity mapsActivity) {
        return mapsActivity.lastCount;
    }

    /** The ads of the city, as loaded. */
    public static ArrayList getSelectedRoutes(MapsActivity mapsActivity) {
        return mapsActivity.adList;
    }

    public static ArrayList setSelectedRoutes(MapsActivity mapsActivity, ArrayList ads) {
        mapsActivity.adList = ads;
        return ads;
    }

    /** The routes near the point chosen for a report, offered as its affected routes. */
    public static ArrayList getSearchResults(MapsActivity mapsActivity) {
        return mapsActivity.affectedRoutes;
    }

    public static ArrayList setSearchResults(MapsActivity mapsActivity, ArrayList routes) {
        mapsActivity.affectedRoutes = routes;
        return routes;
    }

    /** The markers of the user reports. */
    public static ArrayList<Marker> getStopList(MapsActivity mapsActivity) {
        return mapsActivity.pendingMarkers;
    }

    /** The card inviting to add favourite routes, shown while the user has none. */
    public static View getBottomPanel2(MapsActivity mapsActivity) {
        return mapsActivity.addFavRouteCard;
    }

    public static View getOverlayView2(MapsActivity mapsActivity) {
        return mapsActivity.overlayView2;
    }

    /** The menu shows (VISIBLE) while the home sheet is open and hides (GONE) when it closes. */
    public static void setBottomButtonsVisibility(MapsActivity mapsActivity, int visibility) {
        mapsActivity.setMenuVisibility(visibility);
    }

    public static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public static ArrayList<ReportType> getFavorites(MapsActivity mapsActivity) {
        return mapsActivity.reportTypes;
    }

    public static ArrayList setRouteStops(MapsActivity mapsActivity, ArrayList reportTypes) {
        mapsActivity.reportTypes = reportTypes;
        return reportTypes;
    }

    public static RecyclerView getStopRecycler(MapsActivity mapsActivity) {
        return mapsActivity.alertTypesRecycler;
    }

    public static RecyclerView getFavRecycler(MapsActivity mapsActivity) {
        return mapsActivity.favPlacesList;
    }

    /** The affected-routes list of the report sheet, its loader and its empty text. */
    public static RecyclerView getCityRecycler(MapsActivity mapsActivity) {
        return mapsActivity.affectedRoutesRecycler;
    }

    public static View getStatusView(MapsActivity mapsActivity) {
        return mapsActivity.emptyPlaceholderAffectedRoutes;
    }

    /** Views of the report details sheet: message count, approvals, validate label, share. */
    public static TextView getCityNameView(MapsActivity mapsActivity) {
        return mapsActivity.chatCount;
    }

    public static TextView getTitleView(MapsActivity mapsActivity) {
        return mapsActivity.validationCount;
    }

    public static TextView getStatusText2(MapsActivity mapsActivity) {
        return mapsActivity.validateText;
    }

    public static MaterialButton getActionButton(MapsActivity mapsActivity) {
        return mapsActivity.confirmButton;
    }

    /** The share-the-app card of the home sheet: its description and its background. */
    public static TextView getStatusText(MapsActivity mapsActivity) {
        return mapsActivity.shareAppDescription;
    }

    public static LinearLayout getBottomSheetContent(MapsActivity mapsActivity) {
        return mapsActivity.shareAppContainer;
    }

    public static BottomSheetBehavior getBottomSheet(MapsActivity mapsActivity) {
        return mapsActivity.homeSheetBehavior;
    }

    /** The menu (notifications and settings) that shows as the home sheet opens. */
    public static View getZoneLayout(MapsActivity mapsActivity) {
        return mapsActivity.routePanel;
    }

    /** The frame over the map that keeps the same padding as the map (the centre cross's). */
    public static FrameLayout getOverlayContainer(MapsActivity mapsActivity) {
        return mapsActivity.bottomSheetContainer;
    }

    public static int getBottomBarHeightDp(MapsActivity mapsActivity) {
        return mapsActivity.bottomPaddingDp;
    }

    public static LottieAnimationView getLottieAnimation(MapsActivity mapsActivity) {
        return mapsActivity.loadingAnimation;
    }

    public static ExtendedFloatingActionButton getFabReport(MapsActivity mapsActivity) {
        return mapsActivity.fabSecondary;
    }

    /** The active users / occupancy banner. */
    public static LinearLayoutCompat getBottomBar(MapsActivity mapsActivity) {
        return mapsActivity.activeUsersBanner;
    }

    public static BadgeDrawable getBadgeDrawable(MapsActivity mapsActivity) {
        return mapsActivity.chatBadge;
    }

    /** The unread badge of the notifications button: its dot and its "+n" count. */
    public static ImageView getBadgeIcon(MapsActivity mapsActivity) {
        return mapsActivity.notificationRedDot;
    }

    public static TextView getBadgeText(MapsActivity mapsActivity) {
        return mapsActivity.newNotificationCount;
    }

    public static SimpleDraweeView getProfileImage(MapsActivity mapsActivity) {
        return mapsActivity.profileImage;
    }

    public static SimpleDraweeView getMenuProfileImage(MapsActivity mapsActivity) {
        return mapsActivity.avatarImage2;
    }

    public static TextView getScoreText(MapsActivity mapsActivity) {
        return mapsActivity.scoreText;
    }

    public static ImageView getProfileRedDot(MapsActivity mapsActivity) {
        return mapsActivity.profileRedDot;
    }

    public static ImageView getMissionsRedDot(MapsActivity mapsActivity) {
        return mapsActivity.missionsRedDot;
    }

    public static ImageView getRoutinesRedDot(MapsActivity mapsActivity) {
        return mapsActivity.routinesRedDot;
    }

    /** The invitation to set up routines. */
    public static FrameLayout getRoutinesBanner(MapsActivity mapsActivity) {
        return mapsActivity.setupRoutinesLayout;
    }

    /** The AI assistant hint, shown over the chat tab. */
    public static ToolTipView getHelperHint(MapsActivity mapsActivity) {
        return mapsActivity.bottomSheetBehavior;
    }

    public static ToolTipRelativeLayout getTooltipLayout(MapsActivity mapsActivity) {
        return mapsActivity.reportFabTooltip;
    }

    /** The view the stop showcase is placed on. */
    public static View getSearchPanel(MapsActivity mapsActivity) {
        return mapsActivity.showcaseStopView;
    }

    public static View getLoadingIndicator(MapsActivity mapsActivity) {
        return mapsActivity.progressLayout;
    }

    /** The colour of the bike stations: the one of the city's bike transport type. */
    public static String getStationColor(MapsActivity mapsActivity) {
        for (TransportType type : mapsActivity.cityConfig.getTransportTypes()) {
            if (type.getTransportTypeId() == 5 && type.getColor() != null) {
                return type.getColor();
            }
        }
        return "#" + Integer.toHexString(ContextCompat.getColor(mapsActivity, R.color.ualabee_main_color));
    }

    /** Where the map looks when no location of the user is known. */
    public static LatLng getCurrentLatLng(MapsActivity mapsActivity) {
        return mapsActivity.googleMap.getCameraPosition().target;
    }

    public static boolean isCameraMoved(MapsActivity mapsActivity) {
        return mapsActivity.cameraMoved;
    }

    /** Whether the promo decor with custom origin and destination icons is on. */
    public static boolean isCameraMoving(MapsActivity mapsActivity) {
        return getHasCustomIcons(mapsActivity);
    }

    public static boolean setCameraMoving(MapsActivity mapsActivity, boolean enabled) {
        return setHasCustomIcons(mapsActivity, enabled);
    }

    /** The promo decor's icons: their URLs, sizes and anchors. */
    public static String setSelectedCityName(MapsActivity mapsActivity, String iconUrl) {
        return setCityName(mapsActivity, iconUrl);
    }

    public static String setSelectedStopName2(MapsActivity mapsActivity, String iconUrl) {
        mapsActivity.deviceId = iconUrl;
        return iconUrl;
    }

    public static int setCityId(MapsActivity mapsActivity, int width) {
        return setIconAWidth(mapsActivity, width);
    }

    public static int setSelectedTab(MapsActivity mapsActivity, int height) {
        return setIconAHeight(mapsActivity, height);
    }

    public static int setMapZoomLevel(MapsActivity mapsActivity, int width) {
        return setIconBWidth(mapsActivity, width);
    }

    public static int setStopIndex(MapsActivity mapsActivity, int height) {
        return setIconBHeight(mapsActivity, height);
    }

    public static float setCameraZoom(MapsActivity mapsActivity, float anchor) {
        mapsActivity.cameraZoom = anchor;
        return anchor;
    }

    public static float setCameraBearing(MapsActivity mapsActivity, float anchor) {
        return setIconAAnchorY(mapsActivity, anchor);
    }

    public static float setCameraTilt(MapsActivity mapsActivity, float anchor) {
        return setIconBAnchorX(mapsActivity, anchor);
    }

    public static float setMapPadding(MapsActivity mapsActivity, float anchor) {
        return setIconBAnchorY(mapsActivity, anchor);
    }

    public static boolean isBusy(MapsActivity mapsActivity) {
        return mapsActivity.isBusy2;
    }

    public static boolean setBusy2(MapsActivity mapsActivity, boolean busy) {
        mapsActivity.isBusy2 = busy;
        return busy;
    }

    public static boolean setBusy3(MapsActivity mapsActivity, boolean busy) {
        mapsActivity.isBusy = busy;
        return busy;
    }

    public static boolean setIsBusy(MapsActivity mapsActivity, boolean busy) {
        mapsActivity.isBusy = busy;
        return busy;
    }

    /** Whether the camera is being fitted to the recharge spots (the next idle then skips them). */
    public static boolean isOnline(MapsActivity mapsActivity) {
        return mapsActivity.isBusy;
    }

    /** Whether the map shows the recharge spots (the recharge_spots link). */
    public static boolean isRouteVisible(MapsActivity mapsActivity) {
        return mapsActivity.initialized;
    }

    public static boolean setAnimating(MapsActivity mapsActivity, boolean animating) {
        mapsActivity.isAnimating = animating;
        return animating;
    }

    /** Whether the next heartbeat goes out whatever its interval (set on a city change). */
    public static boolean shouldForceHeartbeat(MapsActivity mapsActivity) {
        return mapsActivity.cityChanged;
    }

    public static boolean setForceHeartbeat(MapsActivity mapsActivity, boolean force) {
        mapsActivity.cityChanged = force;
        return force;
    }

    public static SpannableString getStopLabel(MapsActivity mapsActivity, int index) {
        return mapsActivity.getStopLabel(index);
    }

    public static ArrayList retrieveListFromSharedPreferences(MapsActivity mapsActivity) {
        return mapsActivity.favPlaces;
    }

    public static FavPlace findFavPlaceInList(String type, ArrayList list) {
        return findFavPlaceByType(type, list);
    }

    public static void refreshState(MapsActivity mapsActivity) {
        mapsActivity.refreshState();
    }

    public static void loadAlerts(MapsActivity mapsActivity) {
        mapsActivity.loadCityAlerts();
    }

    public static void loadCityData(MapsActivity mapsActivity) {
        mapsActivity.loadCityData();
    }

    /** Called where the global config says the action types changed (or the cached ones are empty): fetches and caches them. */
    public static void loadMapData(MapsActivity mapsActivity) {
        mapsActivity.loadActionTypes();
    }

    public static void shareApp(MapsActivity mapsActivity) {
        mapsActivity.shareApp();
    }

    public static void openChat(MapsActivity mapsActivity, String whereOpen) {
        mapsActivity.openChat(whereOpen);
    }

    public static void openRecharge(MapsActivity mapsActivity) {
        mapsActivity.showRechargeDialog();
    }

    public static void openRoutes(MapsActivity mapsActivity, String from) {
        mapsActivity.openRoutesScreen(from);
    }

    public static void openFavoriteRoutesScreen(MapsActivity mapsActivity, String from) {
        mapsActivity.openRoutesScreen(from);
    }

    public static void handleStopList(MapsActivity mapsActivity, ArrayList channels) {
        mapsActivity.showAcquisitionChannelDialog(channels);
    }

    public static void handleAdMarker(MapsActivity mapsActivity, AdMarker adMarker) {
        mapsActivity.showAdMarker(adMarker);
    }

    public static void onMarkerClick2(MapsActivity mapsActivity, Marker marker) {
        mapsActivity.handleMarkerClick(marker);
    }

    public static void showUserReportMarker(MapsActivity mapsActivity, UserReport report, Marker marker) {
        mapsActivity.showUserReport(report, marker);
    }

    public static void showActiveUsersCount(MapsActivity mapsActivity, long count) {
        mapsActivity.showActiveUsersBanner(count);
    }

    /** Shows the stop showcase at the given point. */
    public static void showPlaceOnMap(MapsActivity mapsActivity, LatLng latLng) {
        mapsActivity.showStopShowcase(latLng);
    }

    /** The next onboarding step, after the routes or the stop step: the start-a-trip button. */
    public static void initMap(MapsActivity mapsActivity) {
        mapsActivity.showStartTripShowcase();
    }

    /** The onboarding is over: the hints show and the camera goes to the user. */
    public static void onShowcaseFinished(MapsActivity mapsActivity) {
        mapsActivity.showAiAssistantHint();
        mapsActivity.moveCameraTo(MapAction.CENTER_IN_MY_LOCATION, null, 0, null);
    }

    public static void refreshFavPlaces(MapsActivity mapsActivity) {
        mapsActivity.loadFavPlaces();
    }

    /** After a report was flagged: its card closes. */
    public static void refreshLists(MapsActivity mapsActivity) {
        mapsActivity.exitFullScreen();
    }

    /** The levels changed on the server: they are loaded again. */
    public static void refreshMapView(MapsActivity mapsActivity) {
        mapsActivity.fetchLevels();
    }

    /** The missions changed on the server: they are loaded again. */
    public static void resetSelection(MapsActivity mapsActivity) {
        mapsActivity.loadMaintenanceMissions();
    }

    /** The chat warning levels changed on the server: they are loaded again. */
    public static void updateCityUi(MapsActivity mapsActivity) {
        mapsActivity.fetchChatWarningLevels();
    }

    /** The cached levels are there: the user is loaded with them. */
    public static void fetchCityTask(MapsActivity mapsActivity) {
        mapsActivity.initUser();
    }

    public static Task fetchCityTask(MapsActivity mapsActivity, ConfigCiudad city, LatLng latLng, LocationRole role, CancellationToken token) {
        return mapsActivity.requestDirections(city, latLng, role, token);
    }

    /** Retry of the route load of a favourite-lines link: the screen starts again. */
    public static void refreshUi(MapsActivity mapsActivity) {
        mapsActivity.recreate();
    }

    /** New chat messages: the menu shows the new-messages icon. */
    public static void refreshUi2(MapsActivity mapsActivity) {
        mapsActivity.newMessagesIcon.setVisibility(View.VISIBLE);
    }

    public static void selectFavPlace(MapsActivity mapsActivity, FavPlace place) {
        mapsActivity.scrollToFavPlace(place);
    }

    public static void applyRouteLists(MapsActivity mapsActivity, ArrayList alerts, ArrayList reports) {
        mapsActivity.updateRecommendations(alerts, reports);
    }

    public static void updateStops(MapsActivity mapsActivity) {
        applyRouteLists(mapsActivity, mapsActivity.pendingData, mapsActivity.nearbyStops);
    }

    public static void applyStopView(MapsActivity mapsActivity, int requestCode, View view) {
        mapsActivity.centerOnLastLocation(requestCode, view);
    }

    /** Tells the user when the connection is lost. */
    public static void updateConnectionState(MapsActivity mapsActivity) {
        if (!mapsActivity.isNetworkAvailable()) {
            l0.U0(mapsActivity.rootView, R.string.connection_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    public static void placeMarkerAt(MapsActivity mapsActivity, Double radius, LatLng center) {
        mapsActivity.loadNearbyStops(radius, center);
    }

    /** Redraws the bike stations around the camera. */
    public static void moveCamera(MapsActivity mapsActivity, float zoom, LatLng target) {
        mapsActivity.refreshBikeStations(zoom, target);
    }

    public static void moveCamera(MapsActivity mapsActivity, LatLng latLng) {
        mapsActivity.moveCameraTo(MapAction.OTHER, latLng, 0, null);
    }

    public static void startLocationTracking(MapsActivity mapsActivity) {
        mapsActivity.resetMyLocationButton();
        G.Companion.y(mapsActivity, mapsActivity.googleMap, TAG);
    }

    public static void requestUserLocation(MapsActivity mapsActivity) {
        mapsActivity.requestLastLocation2();
    }

    /** Instance methods that the triggers above and the views' listeners forward to. */
    public final void refreshState() {
        loadConfigAndReports();
    }

    public final void setupMap() {
        loadMapData();
    }

    public final void updateUi() {
        updateProfileUI();
    }

    public final void refreshLocation() {
        requestLastLocation2();
    }

    /** A place picked for the report: the camera goes there and its address is looked up. */
    public final void updateLocation(LatLng latLng) {
        onAddressSelected(latLng);
    }

    public final void applyMode(int visibility) {
        setMenuVisibility(visibility);
    }

    /** Whether a text holds the pending search text, ignoring case. */
    public final boolean matchesQuery(String value) {
        return pendingQuery != null && value != null
                && value.toLowerCase(Locale.ROOT).contains(pendingQuery.toLowerCase(Locale.ROOT));
    }

    /** Reloads what the map shows around the camera: the reports, the alerts and the ads. */
    public final void refreshMap() {
        reportLocation = null;
        cityCenter = null;
        clearTempMarkers();
        loadConfigAndReports();
        loadCityAlerts();
        loadAds();
    }

    public final void reloadMap() {
        refreshMap();
    }

    public final void resetMapState() {
        restoreMapView();
    }

    public final void showAdMarker(AdMarker adMarker) {
        showAdDialog(adMarker);
    }

    public final void showUserReportInfo(UserReport report, Marker marker) {
        showUserReport(report, marker);
    }

    /** The report given by the screen's extras (extra-user-report_id) is loaded and shown. */
    public final void showUserReport() {
        selectedReportId = userReportId;
        loadDataInBackground();
    }

    /** A tapped marker opens what it stands for. */
    public final void handleMarkerClick(Marker marker) {
        if (marker.getTag() instanceof Stop) {
            openStopDetails(marker);
        } else if (marker.getTag() instanceof UserReport) {
            showUserReport((UserReport) marker.getTag(), marker);
        } else if (marker.getTag() instanceof AdMarker) {
            showAdDialog((AdMarker) marker.getTag());
        }
    }

    /** A built report is sent; its photo, if there is one, is uploaded first. */
    public final void handleJsonObject(JSONObject report) {
        if (markerBitmap == null) {
            saveReport(report);
            return;
        }
        uploadReportImage(cacheFile.getPath()).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                try {
                    report.put("report_picture_url", task.getResult());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            saveReport(report);
        });
    }

    public final Task moveCameraTo(Double zoom, LatLng position) {
        return moveCameraTo(MapAction.OTHER, position, zoom.floatValue(), null);
    }

    public final SpannableString getStopLabel(int index) {
        return getShowcaseText(index);
    }

    public final FavPlace findFavPlaceByType(String type) {
        return getFavPlaceByType(type);
    }

    public final void deleteRemovedPlaces(ArrayList list, TaskCompletionSource source) {
        deleteRemovedFavPlaces(list, source);
    }

    public final void onPlacesSnapshot(ArrayList tasks, QuerySnapshot queryDocSnapshots, FirebaseFirestoreException e) {
        onHomeWorkPlacesSnapshot(tasks, queryDocSnapshots, e);
    }

    public final void onCityDataLoaded(Task<Float> task) {
        applyMapZoomResult(task);
    }

    public final boolean isDebugMode() {
        return (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Whether the GPS or the network location is on. */
    public final boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public final void pauseLocationUpdates() {
        G.Companion.D(TAG);
    }

    /** Click handlers that bindViews wires to the views. */
    public final boolean onMarkerFocusMaskTouch(View view, MotionEvent event) {
        return onMapTouch(view, event);
    }

    public final void onEditAffectedRoutesClick(View view) {
        showReportDurationDialog(view);
    }

    public final void onEditFavPlacesClick(View view) {
        onSelectFavPlacesClicked();
    }

    public final void onEndingLocationClick(View view) {
        openSearchPreview(null, true, false);
    }

    public final void onSearchIconClick(View view) {
        openSearchPreview(null, true, false);
    }

    public final void onSearchPreviewClick(View view) {
        openSearchPreview(null, true, false);
    }

    public final void onSpotClick(View view) {
        showRechargeDialog();
    }

    public final void onWatchAllClick(View view) {
        openAlerts();
    }

    public final void onMapAttributionClick(View view) {
        showTransportTypes(view);
    }

    public final void onProfilePictureClick(View view) {
        userCard.performClick();
    }

    /** The menu shows while the home sheet is open; hiding it closes the sheet. */
    public final void onHideMenuClick(View view) {
        bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public final void onConfigClick(View view) {
        openSettings(view);
    }

    public final void onNotificationsClick(View view) {
        openInbox(view);
    }

    /** Opened from the routes screen to report: once the report types load, the report opens. */
    public final void onOpenedFromRoutes() {
        loadAlertTypes();
    }
}
