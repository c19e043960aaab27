package com.fenrevo.fenrevo.activities;
import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrevo.fenrevo.objects.ActionType;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Leg;
import com.fenrevo.fenrevo.objects.LegPoint;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.WarningLevel;
import com.microsoft.clarity.N4.W0;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.U4.v;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.l0;

import java.lang.reflect.Type;
import java.util.ArrayList;

import pe.treep.app.R;

public class MapsActivity extends b implements OnMapReadyCallback {

    /**
     * This value may be replaced by a new value after get the pref in configs value from Firebase
     */
    public static long adRotationMillis = 8000;
    /**
     * Static, so one list is shared by every instance and outlives the activity. fetchGlobalConfig
     * replaces it.
     */
    public static ArrayList<ActionType> actionTypes = new ArrayList<>();
    public final boolean isDebugBuild;
    public SharedPreferences preferences;
    public long lastUpdateTime = 0;
    public float cameraZoom;
    public int iconAWidth, iconAHeight, iconBWidth, iconBHeight;
    public float iconAAnchorY, iconBAnchorX, iconBAnchorY;
    public FrameLayout contentFrame;
    public String cityName;
    public v bottomSheetFragment;
    public Dialog dialog;
    public ExtendedFloatingActionButton fabRoute;
    public String deviceId;
    public TextView countText;
    public TextView distanceView;
    public TextView statusText;
    public LinearLayout favoritesContainer;
    public ImageView iconView2;
    public boolean hasCustomIcons;
    public boolean mapReady = false;
    public FavPlace selectedFavPlace;
    public ConstraintLayout mainLayout;
    /**
     * The reference is final, but the contents change, as removeFavPlace shows.
     */
    public final ArrayList<FavPlace> favPlaces = new ArrayList<>();
    public ArrayList adsArray = new ArrayList<>();
    public String destinationName;
    public g0 busStopAdapter;
    public RelativeLayout mapContainer2;
    public z0 placesAdapter;
    public ConfigCiudad cityConfig;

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
}
