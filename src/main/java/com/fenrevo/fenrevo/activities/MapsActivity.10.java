package com.fenrevo.fenrevo.activities;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.objects.ActionType;
import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.microsoft.clarity.N4.A0;
import com.microsoft.clarity.N4.t0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.l0;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pe.treep.app.R;

public class MapsActivity extends b implements OnMapReadyCallback {

    /**
     * Static, so it outlives a single activity and is shared by all instances. It is filled by
     * cacheActionTypes.
     */
    public static ArrayList actionTypes = new ArrayList<>();

    public SharedPreferences preferences;
    public SharedPreferences prefs;
    public SharedPreferences sessionPrefs;
    public Task pendingTask;
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();

    public ConfigCiudad cityConfig;

    public String searchId;
    public String selectedReportId;

    public ArrayList alerts = new ArrayList<>();
    public ArrayList adsArray = new ArrayList<>();
    public ArrayList reportTypes = new ArrayList<>();
    public ArrayList userReports = new ArrayList<>();

    public Dialog dialog;
    public RelativeLayout bannerLayout;
    public RelativeLayout mapContainer2;
    public FrameLayout alertsContainer;

    public Handler mainHandler;
    public Handler secondaryHandler;
    public final ArrayList pendingMarkers = new ArrayList<>();

    public int iconBHeight;
    public LinearLayout favoritesContainer;
    public TextView levelText;
    public LottieAnimationView loadingAnimation;
    public AutoCompleteTextView searchInput;
    public ImageView btnMyLocation;
    public ExtendedFloatingActionButton fabRoute;
    public View overlayView;
    public ImageView arrowIcon;
    public SimpleDraweeView avatarImage2;
    public LinearLayoutCompat activeUsersBanner;

    public boolean mapReady = false;
    public boolean alertsShown = false;
    public boolean pendingRefresh;
    public MapAction cameraMode;

    public Route route;
    public Float cachedDistance;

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
                    if (((List) task.getResult()).size() > 0) {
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
}
