package com.fenrevo.fenrevo.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.l0;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import pe.treep.app.R;

public class MapsActivity extends b implements OnMapReadyCallback {
    public final ArrayList favPlaces = new ArrayList<>();
    public ArrayList adList = null;
    public ArrayList adsArray = new ArrayList<>(); //for passing to others activities
    /**
     * Time each ad is shown before rotating: 8000 ms = 8 s. The field is static, so it is shared
     * by every instance.
     */
    public static long adRotationMillis = 8000L;
    public ConfigCiudad cityConfig;
    public GoogleMap googleMap;

    public static ArrayList actionTypes = new ArrayList<>();

    public Route route;
    public boolean mapReady = false;
    /**
     * 0 while the favorites are loading for the first time; later loads count as retries.
     */
    public int retryCount = 0;
    public Dialog activeDialog;
    public ArrayList alerts = new ArrayList<>();
    public boolean firstLoad2 = true;
    public ExtendedFloatingActionButton addReportFab;
    public ExtendedFloatingActionButton fabRoute;
    public TextView dataSourceView;
    public LatLng mapCenter;
    public int cityIndex = -1;

    public int defaultZoom;
    public SharedPreferences preferences;
    public ArrayList reportTypes = new ArrayList<>();
    public final ArrayList dataSources = new ArrayList<>();
    public g0 busStopAdapter;
    public z0 placesAdapter;
    public String currentAddress;
    public ArrayList favPlaceList = new ArrayList<>();
    public String alertId;
    public LinearLayout bottomSheetLayout;
    public RecyclerView favPlacesList;

    public BadgeDrawable chatBadge;
    public BottomNavigationView bottomNav;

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
                        l0.Y(this).k().c(fav.getId());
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

}
