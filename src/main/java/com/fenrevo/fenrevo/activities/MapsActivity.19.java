package com.fenrevo.fenrevo.activities;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.CardType;
import com.fenrevo.fenrevo.objects.CityBikesStation;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.Mission;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.microsoft.clarity.N4.N0;
import com.microsoft.clarity.N4.W0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.S4.q;
import com.microsoft.clarity.U4.g;
import com.microsoft.clarity.c5.m0;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.l0;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends b implements OnMapReadyCallback {
    /**
     * Static, so full-screen mode is shared by every instance of this screen.
     */
    public static boolean fullScreenMode;
    public ImageView btnMyLocation;
    public Bitmap markerBitmap;
    public View auxiliaryView;
    public EditText commentInput;
    public GoogleMap googleMap;
    public N0 searchAdapter;
    public SharedPreferences preferences;
    public TextView durationLabel;
    public String pendingStopName;
    public Route route;
    public View anchorView;
    public String bikeIconUrl;
    public Dialog reportDialog;
    public CardView fabEndRoute;
    public JSONArray routes;
    public TextView infoText;
    public AlertDialog alertDialog;
    public LinearLayout alertTypeBottomSheet;
    public ConstraintLayout mainLayout;
    public SharedPreferences userPreferences;
    public z0 placesAdapter;
    public ExtendedFloatingActionButton actionFab;
    public BottomSheetBehavior alertReportSheet;
    public LinearLayout alertReportBottomSheet;
    public RelativeLayout mapContainer;
    public boolean cameraMoved;
    public RelativeLayout alertsTopBar;
    public String destinationName;
    public ConfigCiudad cityConfig;
    public RecyclerView alertTypesRecycler;
    public String alertId;
    public FrameLayout bottomSheetContainer;
    public BottomNavigationView bottomNav;
    public AutoCompleteTextView searchInput;
    public MaterialButton confirmButton;
    public ImageView photoView;
    public TextView descriptionText;
    public TextView titleText;
    public final ArrayList markers = new ArrayList<>();
    public final ArrayList stopMarkers = new ArrayList<>();
    public Location lastLocation = null;
    /**
     * Default bounds, used by onAddressSelected when the city's own bounds cannot be built.
     */
    public LatLngBounds mapBounds = new LatLngBounds(southWestBound, northEastBound);
    public ArrayList alerts = new ArrayList<>();
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();
    public Task loadTask = new TaskCompletionSource<>().getTask();
    public ArrayList bikeStations = new ArrayList<>();
    public boolean isFirstLaunch = true;
    public ArrayList reportTypes = new ArrayList<>();
    public boolean isAnimating = false;
    public long lastEventTime = 0L;
    public boolean backEnabled = false;
    public boolean zoomOut = false;
    public boolean cameraPaddingSet = false;
    public int bottomPaddingDp;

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

    public enum LocationRole {
        FROM,
        DESTINATION,
        REPORT
    }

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
                            q missionDao = l0.Y(MapsActivity.this).i();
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
}
