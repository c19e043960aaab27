package com.fenrevo.fenrevo.activities;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.objects.City;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Country;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.microsoft.clarity.N4.N0;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.U4.v;
import com.microsoft.clarity.d5.G;
import com.microsoft.clarity.d5.l0;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import org.json.JSONObject;
import pe.treep.app.R;

public class MapsActivity extends b implements OnMapReadyCallback {

    /**
     * Static, so the value is shared by every instance of this activity.
     */
    public static boolean fullScreenMode;
    public ImageView btnClose;
    public Bitmap markerBitmap;
    public FrameLayout mapContainer;
    public GoogleMap googleMap;
    public LinearLayout bottomPanelLayout;
    public N0 searchAdapter;
    public SharedPreferences prefs;
    public FrameLayout contentFrame;
    public FrameLayout alertDetailsSheet;
    public Dialog loadingDialog;
    public TextView etaText;
    public AlertDialog alertDialog;
    public SimpleDraweeView avatarImage;
    public LinearLayout linearLayoutMensaje;
    public File cacheFile;
    public BottomSheetBehavior bottomSheetBehavior2;
    public LinearLayout layoutIncluido;
    public z0 placesAdapter;
    public ExtendedFloatingActionButton fabRoute;
    public NestedScrollView scrollView;
    public BottomSheetBehavior alertReportSheet;
    public AppUpdateManager appUpdateManager;
    public g0 busStopAdapter;
    public ExtendedFloatingActionButton myLocationFab;
    public RelativeLayout mapContainer2;
    public ExtendedFloatingActionButton fabSecondary;
    public boolean cameraMoved;
    public Dialog loadingDialog2;
    public ConfigCiudad cityConfig;
    public String alertId;
    public ExtendedFloatingActionButton addReportFab;
    public AutoCompleteTextView searchInput;
    public SharedPreferences umaPreferences;
    public RecyclerView routesRecyclerView;
    public v bottomSheetFragment;
    public TextView addressText2;
    public MaterialButton confirmButton;
    public ImageView alertPhotoView;
    public TextView descriptionText;
    public final ArrayList markers = new ArrayList<>();
    public ArrayList alerts = new ArrayList<>();
    public final ArrayList favPlaces = new ArrayList<>();
    /**
     * Null here is distinct from an empty list. A city change resets it to null.
     */
    public ArrayList adList = null;
    public ArrayList adsArray = new ArrayList<>();
    public ArrayList affectedRoutes = new ArrayList<>();
    public ArrayList userReports = new ArrayList<>();
    public boolean isAnimating = false;
    public long lastUpdateTime = 0L;
    public boolean isDialogShown = false;
    public boolean cityChanged = false;
    public boolean mapReady = false;
    public int retryCount = 0;
    public boolean cameraPaddingSet = false;
    public ArrayList blockedItems = null;
    public boolean isRouteLocked = false;
    public boolean cityLocked;
    public int bottomPaddingDp;

    /**
     * Passed to moveCameraTo to tell it what the camera move is for.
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

    /**
     * This leaves full-screen mode. The report button is only re-extended and shown when camera
     * padding was set and the button is hidden. The favourite button shrinks 16 s later.
     */
    public final void restoreMapView() {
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
                                        ().getUserId() + "&referrerName=" + displayName +
                                        "&logEvent=share_user_report",
                                "Reporte de " + ((TextView) etaText).getText().toString() + " - " +
                                        (finalData.getString("address")),
                                "Reportado por " + UalabeeUser
                                        .getInstance().getDisplayName() + ", " + new com.microsoft.clarity.X7.e().f(new Date()),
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
                        // The map can be gone by the time the image arrives, so nothing is drawn
                        // then.
                        if (getGoogleMap(MapsActivity.this) == null) return;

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
                            l0.Y(MapsActivity.this).k().deleteAll();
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
            restoreMapView();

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
}
