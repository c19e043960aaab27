package com.fenrevo.fenrevo.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.FileProvider;
import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hsalf.smilerating.SmileRating;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.ConnectionHeartbeat;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.receivers.AlarmManagerBroadcastReceiver;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.U4.u;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.l0;

import j$.util.Objects;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pe.treep.app.R;

/**
 * Map screen that draws stop and heartbeat markers on the GoogleMap and opens the share, report,
 * rating and feedback flows. Its fields are public and mutable, and several methods read
 * cityConfig and googleMap assuming they were already set.
 */
public class MapsActivity extends b implements OnMapReadyCallback {

    /**
     * Static, so every instance shares it. It is passed to PlacesActivity as
     * "ads-rotation-time-stop-details" (8000 ms is 8 s).
     */
    public static long adRotationMillis = 8000L;

    public GoogleMap googleMap;
    public Route route;
    /**
     * Stop markers from drawStopMarkers. Each one is removed from the map before it leaves this
     * list, so the list and the map stay in step.
     */
    public final ArrayList<Marker> routeMarkers = new ArrayList<>();
    /**
     * Heartbeat markers from drawHeartbeatMarkers. Each one carries its ConnectionHeartbeat as
     * tag.
     */
    public final ArrayList<Marker> favPlaces2 = new ArrayList<>();
    public final ArrayList<FavPlace> favPlaces = new ArrayList<>();
    public ConfigCiudad cityConfig;
    public ArrayList adsArray = new ArrayList<>();
    public final ArrayList pendingMarkers = new ArrayList<>();
    public boolean firstLoad2 = true;
    public boolean isBusy = false;
    public boolean cameraPaddingSet = false;
    public boolean cameraMoved;
    public String pendingStopName;
    public String deviceId;
    public String cityName;
    public ArrayList blockedItems = null;
    public boolean appLastReview = true;
    public z0 placesAdapter;

    public boolean hasCustomIcons;
    public Bitmap markerBitmap;
    public ArrayList bikeStations = new ArrayList<>();
    public int iconAWidth, iconAHeight, iconBWidth, iconBHeight;
    public float cameraZoom, iconAAnchorY, iconBAnchorX, iconBAnchorY;
    public SharedPreferences preferences;

    public ProgressBar progressBar;
    public ImageView photoView;
    public TextView descriptionText;
    public ImageView btnMyLocation;
    public ImageView iconView2;
    public TextView durationLabel;
    public Dialog sendRateDialog, alertDialog;
    public View overlayView;

    public LinearLayoutCompat activeUsersBanner;
    public ToolTipRelativeLayout reportFabTooltip;
    public LinearLayout bottomSheetLayout;


    /**
     * Compartir la aplicación con Dynamic Links
     */
    public final void shareApp() {

        // city_id is read from the city config later, so sharing waits until it is loaded.
        if (cityConfig == null) {
            Toast.makeText(MapsActivity.this, R.string.please_wait, Toast.LENGTH_LONG).show();
            return;
        }

        // When l0.B1 returns false, l0.o1 is called and nothing is shared or shown.
        if (!l0.B1(MapsActivity.this)) {
            l0.o1(MapsActivity.this, false, true);
            return;
        }

        // The link is built asynchronously. The bar is hidden in the success listener, once the
        // chooser has started.
        progressBar.setVisibility(View.VISIBLE);

        FirebaseUser uAuth = FirebaseAuth.getInstance().getCurrentUser();
        String referrer = uAuth.getDisplayName();
        // The display name can be null. In that case the nickname is used in the link and in the
        // preview title.
        if (referrer == null) {
            referrer = UalabeeUser.getInstance().getNickname();
        }

        // The query carries the inviter's user id, their name and the analytics event name.
        String deepLink = "https://" + getString(R.string.deep_link_host) + "/invite/?invitedby=" + UalabeeUser.getInstance().getUserId() + "&referrerName=" + referrer + "&logEvent=app_share";
        String domainUriPrefix = getString(R.string.domain_uri_prefix);

        // Play Services Task listeners added without an executor run on the main thread, so the UI
        // can be touched from them directly.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(deepLink))
                .setDomainUriPrefix(domainUriPrefix)
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder()
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder(getString(R.string.ios_bundle_id))
                                .setAppStoreId(getString(R.string.app_store_id))
                                .build())
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle("¡" + referrer + " te ha invitado a " + getString(R.string.app_name) + "!")
                                .setDescription("La app colaborativa para moverte en la ciudad")
                                .build())
                .buildShortDynamicLink()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Error handling
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                    @Override
                    public void onSuccess(ShortDynamicLink shortDynamicLink) {
                        // Get a short Link
                        Bundle bundleGA = new Bundle();
                        bundleGA.putString("user_id", UalabeeUser.getInstance().getUserId());
                        bundleGA.putString("os", "android");
                        if (UalabeeUser.getInstance().getLocation() != null) {
                            bundleGA.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                            bundleGA.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                        }
                        bundleGA.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                        bundleGA.putString("user_gender", UalabeeUser.getInstance().getGender());
                        bundleGA.putString("city_id", String.valueOf(getCityConfig(MapsActivity.this).getCityId()));
                        bundleGA.putString("share_from", "maps_activity_menu"); // share from
                        l0.O0(MapsActivity.this, "app_share", bundleGA);

                        Uri shortLink = shortDynamicLink.getShortLink();
                        String shareTxt = "Toda la información del transporte en tiempo real." +
                                " *¡Descarga la app gratis ahora!*\uD83D\uDC4C " + shortLink.toString();
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTxt);
                        // With no app able to handle ACTION_SEND, the chooser start throws
                        // ActivityNotFoundException and a status message is shown instead.
                        try {
                            startActivity(Intent.createChooser(sharingIntent, "¡Comparte la app con tus amig@s!"));
                            getProgressBar(MapsActivity.this).setVisibility(View.GONE);
                        } catch (ActivityNotFoundException e) {
                            showStatus(MapsActivity.this, "No tienes una app para compartir", -1);
                        }
                    }
                });
    }

    /**
     * Añade o quita la foto del reporte
     */
    public final void toggleReportPhoto(View view) {
        // A null bitmap means no photo is attached, so a tap starts the camera. Otherwise a tap
        // discards the attached photo.
        if (markerBitmap == null) {
            // Añadir foto
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no camera app installed, resolveActivity returns null and the tap does nothing.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile;
                try {
                    // mkdirs returns false when the folder already exists, so its result is not
                    // checked.
                    File directory = new File(getFilesDir().getPath() + "/images/reports");
                    directory.mkdirs();
                    // Fixed name: each capture overwrites the previous temporary picture.
                    photoFile = new File(directory, "tmp_report_pic.webp");
                    //noinspection ResultOfMethodCallIgnored
                    photoFile.createNewFile();
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "pe.treep.app.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // The camera result comes back tagged with request code 17.
                    startActivityForResult(takePictureIntent, 17);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.error_accessing_files, Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            // Reset foto
            markerBitmap = null;
            // Restores the empty state: description visible and camera icon back.
            photoView.setImageBitmap(null);
            descriptionText.setVisibility(View.VISIBLE);
            btnMyLocation.setImageResource(R.drawable.ic_photo_camera_white_24px);
        }
    }

    /**
     * Abre la actividad de Mis Lugares Favoritos
     */
    public final void openPlacesActivity() {
        Intent intent = new Intent(this, PlacesActivity.class);
        ArrayList<FavPlace> newArray = new ArrayList<>();
        for (FavPlace fp : favPlaces) {
            // A GeoPoint of (0, 0) marks a favourite with no location, and such entries are not
            // passed on.
            if (!fp.getLocation().equals(new GeoPoint(0, 0))) {
                newArray.add(fp);
            }
        }
        intent.putExtra("bike-stations", bikeStations);
        intent.putParcelableArrayListExtra("extra-fav-places", newArray);
        intent.putParcelableArrayListExtra("extra-favorite_stops", blockedItems);
        intent.putExtra("extra-config-ciudad", cityConfig);
        // Icon extras are added only when custom icons exist.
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
        intent.putExtra("ads-array", adsArray);
        intent.putExtra("ads-rotation-time-stop-details", adRotationMillis);
        startActivity(intent);
    }

    /**
     * Replaces all stop markers with one per stop. Markers are created hidden and shown once their
     * icon is set, so no default pin flashes. Below zoom 16, stops of transport type 1 or 2 get a
     * small dot. All others are sized with zoom * 0.6, e.g. 15 gives 9.0.
     */
    public final void drawStopMarkers(ArrayList<Stop> stops, float zoom) {
        // Removing through the iterator avoids ConcurrentModificationException.
        Iterator<Marker> iterator = routeMarkers.iterator();
        while (iterator.hasNext()) {
            Marker marker = iterator.next();
            marker.remove();
            iterator.remove();
        }
        for (Stop stop : stops) {
            // A bad color or coordinate string throws here. That stop is recorded and skipped, and
            // the rest are still drawn.
            try {
                float dp = l0.I(8.0F, this);
                Bitmap baseBitmap = l0.x(this, Color.parseColor(stop.getTransportType().getColor()), 16, 16, 3);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(Double.parseDouble(stop.getStopLat()), Double.parseDouble(stop.getStopLon())));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.visible(false);
                markerOptions.zIndex(2.0f);
                Marker m = googleMap.addMarker(markerOptions);
                if (zoom < 16f && (stop.getTransportType().getTransportTypeId() == 1 || stop.getTransportType().getTransportTypeId() == 2)) {
                    m.setIcon(BitmapDescriptorFactory.fromBitmap(l0.M(baseBitmap, (int) dp, (int) dp)));
                    m.setVisible(true);
                } else {
                    setStopMarkerIcon(stop, m, zoom * 0.6f);
                }
                // The Stop is kept as tag so the marker can be mapped back to its stop.
                m.setTag(stop);
                m.setZIndex(3.0f);
                routeMarkers.add(m);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Expects a String under "key" and a CharSequence under "name". Other types throw
     * ClassCastException.
     */
    public final void applyDuration(HashMap hashMap) {
        System.out.println("duration = " + hashMap);
        pendingStopName = (String) hashMap.get("key");
        durationLabel.setText((CharSequence) hashMap.get("name"));
    }

    /**
     * Records the review time when l0.B1 allows it. Then a score of 4 or more opens the store
     * prompt, and anything lower opens the feedback dialog with that score. The rating dialog is
     * dismissed last.
     */
    public final void handleSmileRating(SmileRating smileRating, Dialog dialog, View view) {

        appLastReview = true;
        if (l0.B1(this)) {
            Map<String, Object> updates = new HashMap<>();
            // The timestamp is set by the Firestore server, not by the device clock.
            updates.put("app_last_review", FieldValue.serverTimestamp());
            DocumentReference userRef = l0.h0().document("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
            // Merge keeps the user's other fields. A failure is only recorded, and the rating flow
            // goes on regardless.
            userRef.set(updates, SetOptions.merge())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (!task.isSuccessful() && task.getException() != null) {
                                FirebaseCrashlytics.getInstance().recordException(task.getException());
                            }
                        }
                    });
        }

        int score = smileRating.getRating();
        if (score >= 4) { // Good
            showRatePlaystoreDialog(score);
        } else { // BAD
            showSendRateDialog(score);
        }
        dialog.dismiss();
    }

    /**
     * Precondition: cityConfig is non-null, since its city id is read with no check. Only a
     * signed-in, non-anonymous user reaches the favourites editor.
     */
    public final void onSelectFavPlacesClicked() {
        Bundle bundleGA = new Bundle();
        bundleGA.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundleGA.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundleGA.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundleGA.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundleGA.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundleGA.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundleGA.putString("city_id", String.valueOf(cityConfig.getCityId()));
        l0.O0(MapsActivity.this, "select_fav_places_button", bundleGA);
        if (FirebaseAuth.getInstance().getCurrentUser() != null && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
            showEditFavoritesSheet();
        } else {
            l0.o1(MapsActivity.this, false, true);
        }
    }

    /**
     * Fades out the previous heartbeat markers and adds new ones from the JSON. Size steps by
     * zoom: below 18 gives 5, below 19 gives 7, otherwise 8. For example, zoom 18.5 gives 7.
     */
    public final void drawHeartbeatMarkers(JSONArray jsonArray, float zoom) {

        // The token resolves to a single ConnectionHeartbeat, and Gson maps each JSON object to
        // one instance.
        Type listType = new TypeToken<ConnectionHeartbeat>() {
        }.getType();
        Iterator<Marker> iterator = favPlaces2.iterator();
        while (iterator.hasNext()) {
            Marker marker = iterator.next();
            // Alpha goes from 1 to 0 over 300 ms. The marker is removed from the map only when the
            // fade ends.
            ObjectAnimator animator = ObjectAnimator.ofFloat(marker, "alpha", new float[]{1.0f, 0f}).setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        marker.remove();
                        iterator.remove();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        }
        for (int i = 0; i < jsonArray.length() - 1; i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(jsonObject.getDouble("lat"), jsonObject.getDouble("lng")));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.visible(false);
                markerOptions.zIndex(0f);
                Marker mapMarker = googleMap.addMarker(markerOptions);

                float dp = 4f;
                if (zoom < 18) dp = 5f;
                else if (zoom < 19) dp = 7f;
                else if (zoom >= 19) dp = 8f;
                // A missing "custom_marker_url" throws JSONException, and that entry is not added
                // to favPlaces2.
                setHeartbeatMarkerIcon(jsonObject.getString("custom_marker_url"), mapMarker, dp);

                ConnectionHeartbeat connectionHeartbeat = new Gson().fromJson(jsonObject.toString(), listType);
                // The URL is set on the parsed object explicitly, after Gson has run.
                connectionHeartbeat.setCustom_marker_url(jsonObject.getString("custom_marker_url"));
                mapMarker.setTag(connectionHeartbeat);
                favPlaces2.add(mapMarker);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    public final void showDurationPicker(View view) {
        u picker = u.d();
        picker.show(getSupportFragmentManager(), "report_set_duration");
        // The picker's result map goes to applyDuration.
        picker.f(hashMap -> applyDuration(hashMap));
    }

    public final void showOriginOrDestinationDialog(LatLng latLng) {
        // Nothing opens until the map is ready, or while cameraMoved is set.
        if (googleMap == null) {
            return;
        }

        if (cameraMoved) {
            return;
        }

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_origin_or_destination);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.show();

        // Only the destination button is wired here.
        dialog.findViewById(R.id.btnDestination).setOnClickListener(view -> onConfirmLocation(latLng, dialog, view));
    }

    public final void showRatePlaystoreDialog(int score) {
        alertDialog = new Dialog(this);
        alertDialog.setContentView(R.layout.dialog_rate_playstore);
        TextView subtitle = alertDialog.findViewById(R.id.subtitle);
        String subtitleContent = getString(R.string.store_rate_prompt, getString(R.string.app_name));
        subtitle.setText(subtitleContent);
        // Throws at once if the dialog has no window, instead of failing later.
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // The close button sends the review together with the score that opened this dialog.
        alertDialog.findViewById(R.id.btn_close).setOnClickListener(view -> sendAppReview(score, view));
        alertDialog.show();
    }

    /**
     * Abre el diálogo para reportar
     */
    public final void onReportButtonClicked(View view) {
        reportFabTooltip.removeAllViews();
        // apply() writes the preference asynchronously.
        preferences.edit().putBoolean("show-report-tooltip", false).apply();

        Bundle bundleGA = new Bundle();
        bundleGA.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundleGA.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundleGA.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundleGA.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundleGA.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundleGA.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundleGA.putString("city_id", String.valueOf(cityConfig.getCityId()));
        bundleGA.putString("from", "MapsActivity");
        l0.O0(MapsActivity.this, "map_report_button_clicked", bundleGA);

        // Three outcomes. When l0.B1 is false, l0.o1 is called. When it is true but the profile is
        // not set up, C.Companion.b0 gets the city id. Otherwise the report sheet opens.
        if (!l0.B1(this) || !UalabeeUser.getInstance().isInitProfileSetup()) {
            if (!l0.B1(this)) {
                l0.o1(MapsActivity.this, false, true);
            } else {
                C.Companion.b0(cityConfig.getCityId(), this);
            }
        } else {
            handleSheetAction();
        }
    }

    public final void scheduleAlarmIfSuccessful(Task<Boolean> task) {
        // getResult is unboxed, so a null Boolean would throw NullPointerException. It is read
        // only after success is confirmed.
        if (task.isSuccessful() && task.getResult()) {
            new AlarmManagerBroadcastReceiver().b(MapsActivity.this, 4);
        }
    }

    public final void onSendFeedbackClicked() {
        if (cityConfig == null) {
            Toast.makeText(MapsActivity.this, R.string.please_wait, Toast.LENGTH_LONG).show();
            return;
        }

        Bundle bundleGA = new Bundle();
        bundleGA.putString("user_id", UalabeeUser.getInstance().getUserId());
        bundleGA.putString("os", "android");
        if (UalabeeUser.getInstance().getLocation() != null) {
            bundleGA.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
            bundleGA.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
        }
        bundleGA.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
        bundleGA.putString("user_gender", UalabeeUser.getInstance().getGender());
        bundleGA.putString("city_id", String.valueOf(cityConfig.getCityId()));
        l0.O0(MapsActivity.this, "send_feedback", bundleGA);
        // -1 is passed where handleSmileRating passes the user's rating.
        showSendRateDialog(-1);
    }

    public final void showSendRateDialog(int score) {
        sendRateDialog = new Dialog(this);
        sendRateDialog.setContentView(R.layout.dialog_send_rate);
        TextView subtitleView = sendRateDialog.findViewById(R.id.subtitle);
        // The subtitle is shown only when l0.B1 returns false.
        if (!l0.B1(getApplicationContext()))
            subtitleView.setVisibility(View.VISIBLE);
        else
            subtitleView.setVisibility(View.GONE);

        sendRateDialog.setCancelable(true);
        sendRateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        EditText etRate = sendRateDialog.findViewById(R.id.etRate);
        Button btnEnviar = sendRateDialog.findViewById(R.id.btnEnviar);
        Button btnCallSchedule = sendRateDialog.findViewById(R.id.btnCallSchedule);
        // Remote Config returns false for a missing key, so the call button stays hidden until the
        // flag is set.
        if (FirebaseRemoteConfig.getInstance().getBoolean("contact_call_enabled")) {
            btnCallSchedule.setVisibility(View.VISIBLE);
        } else {
            btnCallSchedule.setVisibility(View.GONE);
        }
        btnCallSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is read at click time, so config fetched after the dialog opened still
                // applies.
                String url = FirebaseRemoteConfig.getInstance().getString("contact_call_url");
                Intent intent;
                intent = new Intent(MapsActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", getString(R.string.schedule_call));
                startActivity(intent);
                getProgressDialog(MapsActivity.this).dismiss();
            }
        });
        // The typed text and the score are captured for sendFeedback.
        btnEnviar.setOnClickListener(view -> sendFeedback(etRate, score, view));
        sendRateDialog.show();
    }

    public final void onFeedbackClicked(View view) {
        onSendFeedbackClicked();
    }

    public final void hideReportTooltip() {
        // Fades the banner to alpha 0 over 3 s. It keeps its place in the layout, because only
        // alpha changes.
        activeUsersBanner.animate()
                .alpha(0.0f)
                .setDuration(3000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
    }

}
