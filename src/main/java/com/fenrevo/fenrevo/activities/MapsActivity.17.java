package com.fenrevo.fenrevo.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.objects.CardType;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.Routine;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.WarningLevel;
import com.microsoft.clarity.L4.h;
import com.microsoft.clarity.N4.N0;
import com.microsoft.clarity.N4.W0;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.U4.v;
import com.microsoft.clarity.d5.l0;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import pe.treep.app.R;

public class MapsActivity extends b implements OnMapReadyCallback {
    /**
     * Static, so the list is shared by every instance of this activity.
     */
    public static ArrayList cachedItems = new ArrayList<>();

    public final ArrayList<FavPlace> favPlaces = new ArrayList<>();
    public ArrayList<ReportType> reportTypes = new ArrayList<>();
    public ArrayList alerts = new ArrayList<>();
    public ArrayList userReports = new ArrayList<>();
    public JSONArray routesJson;
    public Route route;

    public final ArrayList markers2 = new ArrayList<>();
    public final ArrayList pendingMarkers = new ArrayList<>();

    public LocationManager locationManager;

    public GoogleMap googleMap;
    public BottomSheetBehavior bottomSheetBehavior2;
    public AutoCompleteTextView searchInput;
    public N0 searchAdapter;
    public ProgressBar progressBar;

    public SharedPreferences prefs;
    public SharedPreferences preferences;

    public String selectedReportId;

    public String currentAddress;

    public Dialog dialog;
    public BadgeDrawable chatBadge;

    public long lastUpdateTime = 0L;
    public long lastCameraTime = 0L;
    public boolean isDialogShown = false;
    public boolean cityChanged = false;

    public ArrayList favPlaceList = new ArrayList<>();

    public boolean mapReady = false;
    public ConfigCiudad cityConfig;
    public boolean cameraPaddingSet = false;
    public ArrayList blockedItems = null;

    public boolean isRouteLocked = false;

    /**
     * Cleared by every outcome of onCityResolved and at the end of changeCity.
     */
    public boolean isCameraMoving = false;

    public RecyclerView alertTypesRecycler, alertsList;
    public ExtendedFloatingActionButton fabRoute, fabSecondary;
    public LinearLayout favoritesContainer;
    public NestedScrollView scrollView;
    public RelativeLayout mapContainer2;
    public ExtendedFloatingActionButton addReportFab;
    public l0.H clickListener;
    public l0.G favoriteListener;
    public v bottomSheetFragment;
    public l0.I cityFetchListener;
    public String destinationName;
    public boolean isBottomSheetExpanded = false;
    public Float cachedDistance;
    public String lastAddress;
    public String referrerUid;
    public View rootView;
    public TextView titleText;
    public TextView subtitleText;
    public RecyclerView favPlacesList;
    public z0 placesAdapter;
    public g0 busStopAdapter;
    public View overlayView;

    public int bottomPaddingDp;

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
            if ((cachedDistance = 0.5f) <= 0) return;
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

    public enum LocationRole {FROM, DESTINATION, REPORT}
}
