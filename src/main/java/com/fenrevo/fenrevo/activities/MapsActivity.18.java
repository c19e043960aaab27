package com.fenrevo.fenrevo.activities;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.U4.Q0;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.G;
import com.microsoft.clarity.d5.l0;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

import pe.treep.app.R;

/**
 * Main map screen. Several methods return without doing anything until both cityConfig and
 * googleMap are set.
 */
@SuppressWarnings("unchecked")
public class MapsActivity extends b implements OnMapReadyCallback {

    public GoogleMap googleMap;

    public Route route;

    public CancellationTokenSource cancellationSource2 = new CancellationTokenSource();

    public final ArrayList<FavPlace> favPlaces = new ArrayList<>();
    /**
     * Starts as the task of a source that nothing here completes, so isComplete() stays false and
     * onDestinationSelected requests no directions until another task is assigned to this field.
     */
    public Task locationTask = new TaskCompletionSource<>().getTask();
    public String currentAddress;
    public int defaultZoom;
    public LatLng cameraTarget;
    public LatLng mapCenter;
    public ArrayList bikeStations = new ArrayList();
    public ConfigCiudad cityConfig;
    public boolean firstLoad = true;
    public boolean hasPermission = false;
    public boolean isMovingCameraToAlertOrNextBusStop = false;
    public boolean isBusy = false;
    public boolean cameraPaddingSet = false;
    public long lastCount = 0L;
    public final ArrayList nearbyAds = new ArrayList();
    public final ArrayList gpsRoutes = new ArrayList();
    public final ArrayList storedItems = new ArrayList();
    public ArrayList adList = null;
    public ArrayList adsArray = new ArrayList();
    public TextView statusText;
    public SharedPreferences preferences;


    public ArrayList reportTypes = new ArrayList();
    public ArrayList userReports = new ArrayList();
    public LinearLayout bottomSheetLayout;
    public z0 placesAdapter;

    public ArrayList alerts = new ArrayList();

    /**
     * Static, so every instance shares it. It is passed to the routes and search preview screens
     * as the rotation time.
     */
    public static long adRotationMillis = 8000L;

    public boolean cameraMoved;

    public JSONArray routesJson;
    public RecyclerView routeRecyclerView;

    public enum LocationRole {FROM, DESTINATION, REPORT}

    public LatLngBounds mapBounds = new LatLngBounds(southWestBound, northEastBound);

    public String cityName;

    public String deviceId;


    public FrameLayout mapContainer;


    public boolean hasCustomIcons;

    public int iconAWidth;

    public int iconAHeight;

    public int iconBWidth;

    public int iconBHeight;

    public float iconBAnchorX;
    public float cameraZoom;

    public float iconAAnchorY;

    public float iconBAnchorY;
    public View anchorView;
    public BottomSheetBehavior alertReportSheet;
    public LinearLayout alertReportBottomSheet;
    public FrameLayout bottomSheetContainer;

    public RelativeLayout alertsTopBar;
    public RelativeLayout mapContainer2;
    public BottomNavigationView bottomNav;
    public ConstraintLayout mainLayout;

    public enum MapAction {SHOWCASE_STOP, ALERT, OTHER, SEND_USER_REPORT, RETURN_USER_TO_DEFAULT_MAP_CENTER, STATELESS, CENTER_ON_ADDRESS, SHOW_USER_REPORT, REFILL_SPOTS, CENTER_IN_MY_LOCATION, SHOW_USER_REPORT_AFTER_OF_SAVE}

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
                                            }
                                        }
                                    });

                                    dataSource.close();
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

    public ImageView iconView;
    public Dialog dialog;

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
}
