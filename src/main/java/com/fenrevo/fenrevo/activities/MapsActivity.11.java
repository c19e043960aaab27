package com.fenrevo.fenrevo.activities;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.objects.BocaExpendio;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.d5.l0;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import pe.treep.app.R;

/**
 * Main map screen. It shows refill spots, user reports and favourite places, and handles the
 * user's location, the city configuration and in-app update prompts.
 */
public class MapsActivity extends b implements OnMapReadyCallback {

    public               View               rootView;
    public               GoogleMap          googleMap;
    public final         ArrayList markers               = new ArrayList<>();
    public               Location           lastLocation            = null;
    public               LatLngBounds       mapBounds               = new LatLngBounds(southWestBound, northEastBound);
    public final         ArrayList favPlaces             = new ArrayList<>();
    public               ArrayList bikeStations          = new ArrayList<>();
    public               ConfigCiudad       selectedCity            = null;
    public final         ArrayList pendingMarkers        = new ArrayList<>();
    public               boolean            isBusy2                 = false;
    public               long               lastUpdateTime          = 0;
    public               Task               cityTask                = null;
    public               boolean            initialized             = false;
    public               boolean            mapReady                = false;
    public               boolean            favLoaded               = false;
    public boolean isBusy                 = false;
    public boolean cameraPaddingSet         = false;
    public ArrayList blockedItems          = null;
    public static ArrayList actionTypes = new ArrayList<>();
    public       TextView             descriptionText;
    public       TextView             titleText;
    public       BottomSheetBehavior  bottomSheetBehavior2;
    public       LinearLayout         bottomSheetLayout;
    public       NestedScrollView     scrollView;
    public       RelativeLayout       mapContainer2;
    public       ExtendedFloatingActionButton fabRoute;
    public       ExtendedFloatingActionButton fabSecondary;
    public       ExtendedFloatingActionButton myLocationFab;
    public       ExtendedFloatingActionButton addReportFab;
    public       SharedPreferences            preferences;
    public       AppUpdateManager             appUpdateManager;
    public       View                         overlayView;
    public       ConfigCiudad                 cityConfig;
    public       z0                           placesAdapter;
    public       RecyclerView                 favPlacesList;
    public       g0                           busStopAdapter;
    public       l0.H                         clickListener;
    public       l0.G                         favoriteListener;
    public       l0.I                         cityFetchListener;
    public       FrameLayout                  alertsContainer;
    public       Dialog                       refillDialog;
    public       SharedPreferences            sessionPrefs;
    public       SharedPreferences            prefs;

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
        SHOW_USER_REPORT_AFTER_OF_SAVE;
    }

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
                cityTask = CitiesKt.loadCityConfig(this, Integer.parseInt((String) task.getResult().get("city_id")));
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
            CitiesKt.findCityByLocation(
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

}
