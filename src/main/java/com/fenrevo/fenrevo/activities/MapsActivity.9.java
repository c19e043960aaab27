package com.fenrevo.fenrevo.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.hsalf.smilerating.SmileRating;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.objects.CardType;
import com.fenrevo.fenrevo.objects.CityData;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.TransportType;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.receivers.AlarmManagerBroadcastReceiver;
import com.microsoft.clarity.N4.N0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.b5.a;
import com.microsoft.clarity.d5.l0;
import com.microsoft.clarity.e5.l;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.treep.app.R;

/**
 * Home map screen. applyCityConfig rebuilds the bottom navigation, map bounds, badges, ads and
 * card shortcut for one city, and can run more than once per activity.
 */
public class MapsActivity extends b implements
        OnMapReadyCallback {
    public static boolean cityTimerActive;
    public TextView statusText;
    public N0 searchAdapter;
    public SharedPreferences prefs;
    public CountDownTimer countDownTimer;
    public int defaultZoom;
    public LatLng mapCenter;
    public Dialog rateDialog;
    public JSONArray routesJson;
    public Handler handler2;
    public Handler uiHandler;
    public SimpleDraweeView backgroundImage;
    public LinearLayout bottomSheetLayout;
    public BottomSheetBehavior interestPointSheetBehavior;
    public SharedPreferences preferences;
    public LinearLayout cardBalanceLayout;
    public z0 placesAdapter;
    public SharedPreferences sessionPrefs;
    public ExtendedFloatingActionButton fabRoute;
    public NestedScrollView scrollView;
    public String deviceId;
    public AppUpdateManager appUpdateManager;
    public ConfigCiudad cityConfig;
    public String selectedRoute;
    public BottomNavigationView bottomNavigationView;
    public SimpleDraweeView avatarImage2;
    public TextView levelText;
    public LatLngBounds mapBounds = new LatLngBounds(defaultSouthwest, defaultNortheast);
    public CancellationTokenSource cancellationSource = new CancellationTokenSource();
    public Task loadTask = new TaskCompletionSource<>().getTask();
    public ArrayList adList = null;
    public ArrayList bikeStations = new ArrayList<>();
    public boolean firstLoad = true;
    public final ArrayList<Marker> adMarkers = new ArrayList<>();
    public ConfigCiudad selectedCity = null;
    public boolean isDialogShown = false;
    public boolean isBusy = false;
    public boolean updateMap = false;
    public boolean adsLoading;


    /**
     * Pass reload = true to skip fetching the city document, loading ads and starting the bike
     * timer; the menu, map and marker steps run in both cases.
     */
    public final void applyCityConfig(ConfigCiudad city, boolean reload) {

        // Both handlers are cleared before the null check, so even a null city cancels pending
        // posted work.
        handler2.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        if (city == null) {
            return;
        }
        // Runs before any menu or map setup in this call.
        CityData.getInstance().initialize(city);

        if (FirebaseRemoteConfig.getInstance().getBoolean("show_fav_routes_on_home")) {
            loadFavoriteRoutes();
        }



        BottomNavigationView bottomNav = findViewById(R.id.home_bottom_navigation);
        if (!getResources().getBoolean(R.bool.mobilize_share_enabled)) {
            bottomNav.getMenu().removeItem(R.id.mobilize_share_option);
            if (getResources().getBoolean(R.bool.enable_ticket_rewards)) {
                Menu menu = bottomNav.getMenu();
                // BottomNavigationView accepts at most five items and throws when a sixth is
                // added, so the extra rewards item is only added while there is room.
                if (menu.size() < 5) {
                    MenuItem item = menu.add(Menu.NONE, 1000, Menu.NONE, R.string.ticket_rewards_label);
                    item.setIcon(R.drawable.confirmation_number_24dp).setCheckable(true);
                }
            }
        }
        if (!getResources().getBoolean(R.bool.community_chat_enabled)) {
            bottomNav.getMenu().removeItem(R.id.chat_option);
        }
        MenuItem rechargeItem = bottomNav.getMenu().findItem(R.id.recharge_option);
        MenuItem marketItem = bottomNav.getMenu().findItem(R.id.market_option);

        // The market tab needs both the city's remote flag and the build resource; otherwise the
        // recharge tab is shown and the market tab hidden.
        if (city.getConf().getMarketplaceEnabled() && getResources().getBoolean(R.bool.marketplace_enabled)) {
            rechargeItem.setVisible(false);
            marketItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_store_24px));
            marketItem.setTitle(R.string.home_shortcut_title_market);
        } else {
            rechargeItem.setVisible(true);
            marketItem.setVisible(false);
        }
        // Only the first card type decides the recharge tab; with no card types, or no recharge
        // URL, it becomes a city info tab.
        if (!city.getCardTypes().isEmpty()) {
            if (city.getCardTypes().get(0).getRechargeUrl() != null) {
                rechargeItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_money_24px));
                rechargeItem.setTitle(R.string.recharge_text);
            } else {
                rechargeItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_info_24px));
                rechargeItem.setTitle(R.string.city_info);
            }
        } else {
            rechargeItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_info_24px));
            rechargeItem.setTitle(R.string.city_info);
        }

        Menu menu = bottomNavigationView.getMenu();

        l0.U();

        MenuItem menuItem = menu.findItem(R.id.routes_option);
        try {
            // Picks "name_<language>" for the device language (for example "name_es"), else
            // "name". Malformed JSON, or a missing "name" with no localized key, throws and ends
            // this call with a RuntimeException.
            JSONObject config = new JSONObject(FirebaseRemoteConfig.getInstance().getString("bottom_navigation_lines_botton_text"));
            String languageKey = "name_" + Locale.getDefault().getLanguage();
            if (config.has(languageKey)) {
                menuItem.setTitle(config.getString(languageKey));
            } else {
                menuItem.setTitle(config.getString("name"));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // A text size of -1 keeps the default styling. Any other value also requires valid color
        // strings, since Color.parseColor throws on bad input.
        if (FirebaseRemoteConfig.getInstance().getLong("bottom_navigation_text_size") != -1) {
            bottomNavigationView.setItemIconTintList(ColorStateList.valueOf(Color.parseColor(FirebaseRemoteConfig.getInstance().getString("bottom_navigation_icon_color"))));
            bottomNavigationView.setItemIconSize((int) l0.I(FirebaseRemoteConfig.getInstance().getLong("bottom_navigation_icon_size"), this));
            bottomNavigationView.setItemTextColor(ColorStateList.valueOf(Color.parseColor(FirebaseRemoteConfig.getInstance().getString("bottom_navigation_view_text_color"))));
            // Each title is replaced by a span covering its full length, so the size applies to
            // every item, including one added above.
            for (int i = 0; i < menu.size(); i++) {
                SpannableString spannableString = new SpannableString(menu.getItem(i).getTitle());
                spannableString.setSpan(new a(l0.I(FirebaseRemoteConfig.getInstance().getLong("bottom_navigation_text_size"), this)), 0, spannableString.length(), 0);
                menu.getItem(i).setTitle(spannableString);
            }

        }
        UalabeeUser.getInstance().setUserProperty(this, "ex_bottom_navigation_group", FirebaseRemoteConfig.getInstance().getString("ex_bottom_navigation_group"));
        sendReferralInvite();

        // store config locally
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(city);
        // The whole ConfigCiudad is stored as Gson JSON; anything reading this key must parse the
        // same shape.
        editor.putString("last-city-config-v1", json);
        editor.apply();
        ((TextView) findViewById(R.id.recommended_routes_title)).setText(getString(R.string.news_in, city.getCityName()));
        UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "current_city", city.getCityName());
        UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "current_city_id", String.valueOf(city.getCityId()));
        if (city.getCountry()!=null) {
            UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "country_id", String.valueOf(city.getCountry().getId()));
            UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "country_name", city.getCountry().getName());
        }

        // Read before the overwrite below, so lastCityId holds the previous city (1 if none was
        // stored). A city with id 8 is never saved as current.
        int lastCityId = prefs.getInt("pref-current-city", 1);
        if (city.getCityId() != 8) {
            prefs.edit()
                    .putInt("pref-current-city", city.getCityId())
                    .apply();
        }

        // Both calls receive the previous city id, not the new one.
        Tasks.whenAllComplete(l0.y1(this, lastCityId)).addOnCompleteListener(task4 -> {
            saveCurrentCity(city, task4);
        });
        l0.r1(this, false, lastCityId).addOnCompleteListener(task4 -> {
            markCityVisited(city, task4);
        });

        LatLng northEast = new LatLng(city.getMapConf().getMapNortheastLat(), city.getMapConf().getMapNortheastLng());
        LatLng southWest = new LatLng(city.getMapConf().getMapSouthwestLat(), city.getMapConf().getMapSouthwestLng());
        System.out.println("southwest = " + southWest);
        System.out.println("northeast = " + northEast);
        // LatLngBounds throws when the southwest latitude is greater than the northeast latitude.
        // The retry swaps the corners for configs that store them inverted; if both fail, the
        // earlier mapBounds stays.
        try {
            mapBounds = new LatLngBounds(
                    southWest, northEast);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                mapBounds = new LatLngBounds(northEast, southWest);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        defaultZoom = city.getMapConf().getMapZoomLevel();
        mapCenter = new LatLng(city.getMapConf().getMapCenterLat(), city.getMapConf().getMapCenterLng());

        searchAdapter.l(city);

        // The first call asks for the map asynchronously, with this activity as the callback;
        // later calls reuse the existing map and reload its data directly.
        if (firstLoad) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
            firstLoad = false;
        } else {
            this.loadMapData();
        }
        // The city document is fetched only on a non-reload call.
        if (!reload) {
            l0.h0().document("cities/" + city.getCityId()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task3) {
                    if (!task3.isSuccessful()) {
                        Log.e("MapsActivity", task3.getException().toString(), task3.getException());
                        FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + l0.k0());
                        FirebaseCrashlytics.getInstance().recordException(task3.getException());
                    } else {
                        if (task3.getResult() != null) {
                            boolean acquisitionSurveyEnabled = task3.getResult().contains("acquisition_survey_enabled") && task3.getResult().getBoolean("acquisition_survey_enabled");
                            ArrayList acquisitionChannels = new ArrayList();
                            if (task3.getResult().contains("acquisition_channels")) {
                                acquisitionChannels = (ArrayList) task3.getResult().get("acquisition_channels");
                            }
                            // The survey opens only when it is enabled, has at least one channel,
                            // the showcase was already shown, and no answer time is stored (-1
                            // means never answered).
                            if (acquisitionSurveyEnabled && !acquisitionChannels.isEmpty() && getPrefs(MapsActivity.this).getBoolean("pref-key-showcase-shown", false)) {
                                long acquisitionChannelAnsweredAt = getPrefs(MapsActivity.this).getLong("acquisition_channel_answered_at", -1);
                                if (acquisitionChannelAnsweredAt == -1) {
                                    handleStopList(MapsActivity.this, acquisitionChannels);
                                }
                            }
                            if (task3.getResult().contains("share_app_params")) {
                                Map<String, Object> shareAppParams = (Map<String, Object>) task3.getResult().get("share_app_params");
                                if (shareAppParams.containsKey("desc")) {
                                    getStatusText(MapsActivity.this).setText((CharSequence) shareAppParams.get("desc"));
                                } else {
                                    String description = UalabeeApplication.getAppContext().getResources().getString(R.string.contests, UalabeeApplication.getAppContext().getResources().getString(R.string.app_name));
                                    getStatusText(MapsActivity.this).setText(description);
                                }
                                if (shareAppParams.containsKey("picture_uri")) {
                                    String uri = shareAppParams.get("picture_uri").toString();
                                    // The target is also set as the view's tag below, which keeps
                                    // it reachable from the view while the image loads. Both a
                                    // placeholder and a failure fall back to the default
                                    // background.
                                    com.microsoft.clarity.G5.C target = new com.microsoft.clarity.G5.C() {
                                        @Override
                                        public void c(Drawable placeHolderDrawable) {
                                            getBottomSheetContent(MapsActivity.this).setBackgroundResource(R.drawable.bg_favorites_places);
                                        }

                                        @Override
                                        public void a(Bitmap bitmap, com.microsoft.clarity.G5.t.e from) {
                                            getBottomSheetContent(MapsActivity.this).setBackground(new BitmapDrawable(bitmap));
                                        }

                                        @Override
                                        public void b(Exception e, Drawable errorDrawable) {
                                            e.printStackTrace();
                                            System.out.println(errorDrawable);
                                            getBottomSheetContent(MapsActivity.this).setBackgroundResource(R.drawable.bg_favorites_places);

                                        }
                                    };
                                    com.microsoft.clarity.G5.t.h().k(uri).f(target);
                                    getBottomSheetContent(MapsActivity.this).setTag(target);
                                } else {
                                    getBottomSheetContent(MapsActivity.this).setBackgroundResource(R.drawable.bg_favorites_places);
                                }
                            } else {
                                String description = UalabeeApplication.getAppContext().getResources().getString(R.string.contests, UalabeeApplication.getAppContext().getResources().getString(R.string.app_name));
                                getStatusText(MapsActivity.this).setText(description);
                            }
                            if (task3.getResult().contains("streetview_enabled")) {
                                city.getConf().setStreetViewEnabled(task3.getResult().getBoolean("streetview_enabled"));
                            }
                            getBadgeDrawable(MapsActivity.this).clearNumber();
                            // The badge stays hidden once the key exists at all; it is shown in
                            // red only while "first-time-show-chat" was never written.
                            if (getSharedPrefs(MapsActivity.this).contains("first-time-show-chat") || !getSharedPrefs(MapsActivity.this).getBoolean("first-time-show-chat", true)) {
                                getBadgeDrawable(MapsActivity.this).setVisible(false);
                            } else {
                                getBadgeDrawable(MapsActivity.this).setBackgroundColor(getResources().getColor(R.color.slide_red));
                                getBadgeDrawable(MapsActivity.this).setVisible(true);
                            }

                            // The value stored with setLastLocationTime holds the server message
                            // count here, and the one stored with setLastCameraTime holds the
                            // difference. A saved count below 1 (including -1 for none) only
                            // records the current count as the baseline. Otherwise, for example,
                            // 42 on the server and 37 saved shows 5 and stores 5 under
                            // new_message_count_city_<id>. A difference of 0 or less leaves the
                            // badge as set above.
                            if (task3.getResult().getData().containsKey("message_count")) {
                                setLastLocationTime(MapsActivity.this, task3.getResult().getLong("message_count"));
                                long savedNumberOfMessages = getPrefs(MapsActivity.this).getLong("message_count_city_" + city.getCityId(), -1);
                                if (savedNumberOfMessages < 1) {
                                    getPrefs(MapsActivity.this)
                                            .edit()
                                            .putLong(
                                                    "message_count_city_" + city.getCityId(),
                                                    getLastLocationTime(MapsActivity.this)
                                            )
                                            .apply();
                                    getBadgeDrawable(MapsActivity.this).clearNumber();
                                    if (getSharedPrefs(MapsActivity.this).contains("first-time-show-chat") || !getSharedPrefs(MapsActivity.this).getBoolean("first-time-show-chat", true)) {
                                        getBadgeDrawable(MapsActivity.this).setVisible(false);
                                    } else {
                                        getBadgeDrawable(MapsActivity.this).setBackgroundColor(getResources().getColor(R.color.slide_red));
                                        getBadgeDrawable(MapsActivity.this).setVisible(true);
                                    }
                                } else {
                                    setLastCameraTime(MapsActivity.this, getLastLocationTime(MapsActivity.this) - savedNumberOfMessages);
                                    if (getLastCameraTime(MapsActivity.this) > 0) {
                                        getBadgeDrawable(MapsActivity.this).setBackgroundColor(getResources().getColor(R.color.alert_holo_orange_light));
                                        getBadgeDrawable(MapsActivity.this).setNumber((int) getLastCameraTime(MapsActivity.this));
                                        getBadgeDrawable(MapsActivity.this).setVisible(true);
                                        getPrefs(MapsActivity.this).edit().putLong("new_message_count_city_" + city.getCityId(), getLastCameraTime(MapsActivity.this)).apply();
                                        refreshUi2(MapsActivity.this);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // Ads are requested only while adList is still null.
            if (adList == null) loadAds();

            // The match goes through TransportType.equals against this probe, whose blank fields
            // differ from real entries. A matching city gets a 30-minute countdown that ticks
            // every 60 seconds; other cities get an empty bike station list.
            TransportType bicycle = new TransportType(5, "", "", "", "", false, null, "");
            if (city.getTransportTypes().contains(bicycle)) {
                long duration = TimeUnit.MINUTES.toMillis(30);
                countDownTimer = new CityCountDownTimer(this, duration, 60000, city);
                countDownTimer.start();
                cityTimerActive = true;
            } else {
                this.bikeStations = new ArrayList<>();

            }
        }
        this.loadCityAlerts();
        removeAllMarkers();
        statusText.setText("");

        // The card shortcut needs the build flag and at least one card type. A card URL opens a
        // web view; without one, the balance check runs.
        if (getResources().getBoolean(R.bool.card_balance) && city.getCardTypes().size() > 0) {
            CardType cardType = city.getCardTypes().get(0);
            if (cardType.getUrl() != null) {
                cardBalanceLayout.setOnClickListener(view1 -> openCardWebView(cardType, city, view1));
            } else {
                cardBalanceLayout.setOnClickListener(view1 -> checkCardsBalance(cardType, city, view1));
            }
            cardBalanceLayout.setVisibility(View.VISIBLE);
        } else {
            cardBalanceLayout.setVisibility(View.GONE);
        }

        restoreMapView();
        // Only on a real city change: the saved routine selection is cleared (putString with null
        // removes the key) and routines are reloaded.
        if (lastCityId != city.getCityId()) {
            getSharedPreferences(getString(R.string.routines_preferences), Context.MODE_PRIVATE).edit().putString("search-results-selected-in-routines", null).apply();
            l.y(this, false);
            loadRoutines();
        }
    }

    /**
     * The sheet argument is not used; the scroll view goes to the top and the sheet collapses.
     */
    public final void resetSheetAndScroll(View sheet) {
        scrollView.scrollTo(0, 0);
        interestPointSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }


    /**
     * Existing ad markers are removed from the map and from the list before reloading. Removing
     * through the iterator avoids a ConcurrentModificationException.
     */
    public final void loadAds() {
        Iterator<Marker> iterator = adMarkers.iterator();
        while (iterator.hasNext()) {
            Marker marker = iterator.next();
            marker.remove();
            iterator.remove();
        }
        requestLocationAndActivity(MapsActivity.this);
        // Nothing is requested without a city config; adsLoading blocks a second request while it
        // is set.
        if (cityConfig != null && !adsLoading) {
            adsLoading = true;
            System.out.println("ADS loading");
            com.microsoft.clarity.c5.g.b(cityConfig.getCityId()).addOnCompleteListener(new OnCompleteListener<Bundle>() {
                @Override
                public void onComplete(Task<Bundle> task) {
                    // The route selection flag is cleared whether or not the request succeeded.
                    setRouteSelected(MapsActivity.this, false);
                    if (task.isSuccessful()) {
                        Bundle bundleTask = task.getResult();
                        System.out.println("ADS change");
                        try {
                            setSelectedRoutes(MapsActivity.this, bundleTask.getParcelableArrayList("ads"));
                            String timingString = bundleTask.getString("ads_timing");
                            // A null or malformed timing string throws here; the catch below then
                            // skips adding markers.
                            setStopsArray(MapsActivity.this, new JSONArray(timingString));
                            System.out.println("adsFull = " + getSelectedRoutes(MapsActivity.this));
                            System.out.println("timingString = " + timingString);
                            System.out.println("adTimings = " + getStopsArray(MapsActivity.this));
                            // Shuffled so ad markers are added in a different order on each load.
                            Collections.shuffle(getSelectedRoutes(MapsActivity.this));
                            if (getSelectedRoutes(MapsActivity.this) != null) {
                                addAdMarkers(getSelectedRoutes(MapsActivity.this), getStopsArray(MapsActivity.this));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it. OK stays disabled until a
     * rating is selected.
     */
    public final void showRatingDialog() {
        Dialog dialog2 = new Dialog(this);
        dialog2.setContentView(R.layout.dialog_show_rating);
        TextView ratingTitle = dialog2.findViewById(R.id.rating_title);
        ratingTitle.setText(getString(R.string.rate_dialog_title, getString(R.string.app_name)));
        dialog2.setCancelable(false);
        dialog2.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        SmileRating smileRating = dialog2.findViewById(R.id.smile_rating);
        Button okButton = dialog2.findViewById(R.id.ok_button);
        okButton.setEnabled(false);
        smileRating.setOnRatingSelectedListener((level, reselected) -> enableButton(okButton, level, reselected));
        UalabeeUser.getInstance().setUserProperty(getApplicationContext(), "app_scoring_sent", "false");
        // The timestamp is in milliseconds and is sent both as an analytics user property and in
        // the shared user bundle.
        long now = new Date().getTime();
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(this).setUserProperty("app_scoring_sent_at", String.valueOf(now));
        UalabeeUser.userPropsBundle.putLong("app_scoring_sent_at", now);
        com.microsoft.clarity.Y0.a.a().i0(l0.A(UalabeeUser.userPropsBundle));

        okButton.setOnClickListener(view -> handleSmileRating(smileRating, dialog2, view));
        Button cancelButton = dialog2.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> dismissDialog2(dialog2, view));
        dialog2.show();
        // Marked as shown right after display, before the user answers.
        preferences.edit().putBoolean("app_review_dialog_shown", true).apply();
        if (FirebaseRemoteConfig.getInstance().getBoolean("enable_nps_notification")) {
            new AlarmManagerBroadcastReceiver().scheduleAlarm(this, 2);
        }

    }

    public final void openSettings(View view) {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        settingsIntent.putExtra("extra-config-ciudad", cityConfig);
        settingsIntent.putExtra("extra-city-location", selectedCity);
        // Request code 22 identifies this settings result.
        startActivityForResult(settingsIntent, 22);
    }
}
