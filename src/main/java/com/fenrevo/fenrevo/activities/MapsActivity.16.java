package com.fenrevo.fenrevo.activities;
import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.U4.v;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.G;
import com.microsoft.clarity.d5.l0;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pe.treep.app.R;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class MapsActivity extends b implements OnMapReadyCallback {

    public static boolean fullScreenMode = false;

    public GoogleMap googleMap;
    public BottomNavigationView bottomNav;
    public LinearLayout bottomSheetLayout;
    public BottomSheetBehavior bottomSheetBehavior2;
    public v bottomSheetFragment;
    public FrameLayout alertDetailsSheet;
    public RelativeLayout mapOverlay;
    public Dialog alertDialog;

    /**
     * Static, so a rotation time read from an ads response applies to every instance. It is 8000
     * ms until one is read.
     */
    public static long adRotationMillis = 8000;

    public Route route;

    public int defaultZoom;
    public float cameraZoom;
    public static boolean cityTimerActive = false;

    public View bottomNavView;
    public View extendedMenuView;

    public SharedPreferences prefs;

    public final ArrayList<Marker> markers = new ArrayList<>();
    public final ArrayList<Marker> stopMarkers = new ArrayList<>();
    public ConfigCiudad cityConfig;
    public boolean appLastReview = true;
    public ExtendedFloatingActionButton fabRoute;
    public ExtendedFloatingActionButton fabSecondary;
    public boolean cameraFollowsUser = true;
    public Location lastLocation = null;
    public String deviceId;
    public SharedPreferences sessionPrefs;
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();
    public CancellationTokenSource cancellationSource2 = new CancellationTokenSource();

    /**
     * Placeholder task that never completes until it is replaced.
     */
    public Task loadTask = new TaskCompletionSource<>().getTask();
    public RelativeLayout mapContainer2;

    public AppUpdateManager appUpdateManager;
    public ArrayList adList = null;
    public enum MapAction { SHOWCASE_STOP, ALERT, OTHER, SEND_USER_REPORT, RETURN_USER_TO_DEFAULT_MAP_CENTER, STATELESS, CENTER_ON_ADDRESS, SHOW_USER_REPORT, REFILL_SPOTS, CENTER_IN_MY_LOCATION, SHOW_USER_REPORT_AFTER_OF_SAVE }
    /**
     * The last action accepted by moveCameraTo; it is compared on the next call.
     */
    public MapAction cameraMode;
    public final ArrayList<Marker> markers2 = new ArrayList<>();
    public final ArrayList<Marker> adMarkers = new ArrayList<>();
    public Task locationTask = new TaskCompletionSource<>().getTask();

    public final ArrayList<Marker> pendingMarkers = new ArrayList<>();
    public int bottomPaddingDp;
    public boolean cameraPaddingSet = false;
    public View addFavRouteCard;
    public ArrayList<Stop> blockedItems = null;

    public Dialog feedbackDialog;

    public LinearLayoutCompat activeUsersBanner;

    public z0 placesAdapter;
    public g0 busStopAdapter;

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
        com.microsoft.clarity.Y0.a.a().i0(l0.A(UalabeeUser.userPropsBundle));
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
            feedbackDialog.dismiss();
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
}
