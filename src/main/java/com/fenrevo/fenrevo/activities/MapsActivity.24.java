package com.fenrevo.fenrevo.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;
import androidx.preference.PreferenceManager;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.tasks.CitiesKt;
import com.microsoft.clarity.N4.N0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.c5.S;
import com.microsoft.clarity.c5.x;
import com.microsoft.clarity.d5.l0;
import com.microsoft.clarity.f1.f;
import com.theartofdev.edmodo.cropper.CropImage;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import org.json.JSONObject;
import pe.treep.app.R;

public class MapsActivity extends b implements OnMapReadyCallback {
    public static String LAST_DESTINATION_PREF_KEY = "pref-last-used-destination";

    public View contentView;
    public TextView statusText;
    public ToolTipRelativeLayout reportFabTooltip;
    public N0 searchAdapter;
    public Route currentRoute;
    public int selectedTab;
    public AutoCompleteTextView searchInput;
    public AppUpdateManager appUpdateManager;

    public final ArrayList stopMarkers = new ArrayList<>();
    public final ArrayList dataSources = new ArrayList<>();

    public RelativeLayout mapContainer2;

    public ConfigCiudad cityConfig;
    public ExtendedFloatingActionButton fabRoute;
    public ExtendedFloatingActionButton addReportFab;
    public ExtendedFloatingActionButton fabSecondary;

    public ImageView iconView2;

    public LinearLayout bottomSheetLayout;
    public BottomSheetBehavior bottomSheetBehavior2;
    public NestedScrollView scrollView;

    public Location lastLocation = null;

    public TextView priceText;
    public LinearLayoutCompat activeUsersBanner;
    public Float cachedDistance;
    public float cameraZoom;

    public boolean isAnimating = false;
    public long lastUpdateTime = 0L;

    public Dialog dialog;

    public boolean mapReady = false;

    public boolean favLoaded = false;

    public boolean isBusy = false;

    public Handler handler;
    public Handler handler2;
    public boolean cameraPaddingSet = false;
    public ArrayList blockedItems = null;
    public boolean isCameraMoving = false;

    public SharedPreferences prefs;

    public SharedPreferences preferences;
    public SharedPreferences umaPreferences;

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
            CitiesKt.fetchCityData(cityConfig).addOnCompleteListener(task1 -> onCityDataLoaded(task1));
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
            f.c listener;

            com.microsoft.clarity.f1.e reportTooltip = new com.microsoft.clarity.f1.e()
                    .u(getString(R.string.alert_report_tooltip_text))
                    .n(getResources().getColor(R.color.holo_orange_light))
                    .s().r(20)
                    .v(getResources().getColor(R.color.white))
                    .m(com.microsoft.clarity.f1.e.a.FROM_TOP);
            f tooltip = reportFabTooltip.b(reportTooltip, fabRoute);
            listener = new f.c() {
                @Override
                public void a(f tooltipView) {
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

    public enum LocationRole { FROM, DESTINATION, REPORT }

    public enum MapAction { SHOWCASE_STOP, ALERT, OTHER, SEND_USER_REPORT, RETURN_USER_TO_DEFAULT_MAP_CENTER, STATELESS, CENTER_ON_ADDRESS, SHOW_USER_REPORT, REFILL_SPOTS, CENTER_IN_MY_LOCATION, SHOW_USER_REPORT_AFTER_OF_SAVE }

    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            // Without extras no refresh is attempted, but the map view below is refreshed in every
            // case.
            if (extras != null) {
                ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
                // if there's connection, get the info from the server
                if ((getPendingData(MapsActivity.this) == null ||
                        (getPendingData(MapsActivity.this).isEmpty() && getCityConfig2(MapsActivity.this) != null)) &&
                        activeNetwork != null && activeNetwork.isConnected()) {
                    refreshState(MapsActivity.this);
                    refreshStops(MapsActivity.this);
                }
            }
            refreshMapView2(MapsActivity.this);
        }
    }
}
