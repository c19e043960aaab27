package com.fenrevo.fenrevo.activities;
import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrevo.fenrevo.db.AppDatabase;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.CommonResult;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.Level;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.Routine;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.N4.z0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.U4.r;
import com.microsoft.clarity.U4.s;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.l0;
import com.microsoft.clarity.e5.l;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import pe.treep.app.R;

public class MapsActivity extends b implements OnMapReadyCallback {

    /**
     * Builds the dialog from the remote config JSON array "onbording_search_and_lines_texts",
     * which needs at least two objects. Any exception aborts before show(), so a bad or short
     * array shows nothing and is only recorded in Crashlytics.
     */
    public final void showHelpDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_how_can_we_help_you);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ArrayList<String> onbording_search_and_lines_texts = new ArrayList<>();
        ArrayList<String> onbording_search_and_lines_btn = new ArrayList<>();
        String text_for_lang = "text_" + Locale.getDefault().getLanguage();
        String btn_text_for_lang = "btn_text_" + Locale.getDefault().getLanguage();

        try {
            final JSONArray items = new JSONArray(FirebaseRemoteConfig.getInstance().getString("onbording_search_and_lines_texts"));
            // The first item alone decides the key for every item. If item 0 has "text_es", every
            // item must have "text_es", or getString throws and the whole dialog is skipped.
            if (items.getJSONObject(0).has(text_for_lang)) {
                for (int i = 0; i < items.length(); i++) {
                    onbording_search_and_lines_texts.add(items.getJSONObject(i).getString(text_for_lang));
                }
            } else {
                for (int i = 0; i < items.length(); i++) {
                    onbording_search_and_lines_texts.add(items.getJSONObject(i).getString("text"));
                }
            }
            // Button labels choose their key independently of the texts. An item may use localized
            // texts with the plain "btn_text", or the other way round.
            if (items.getJSONObject(0).has(btn_text_for_lang)) {
                for (int i = 0; i < items.length(); i++) {
                    onbording_search_and_lines_btn.add(items.getJSONObject(i).getString(btn_text_for_lang));
                }
            } else {
                for (int i = 0; i < items.length(); i++) {
                    onbording_search_and_lines_btn.add(items.getJSONObject(i).getString("btn_text"));
                }
            }
            Button btnHowToSearch = dialog.findViewById(R.id.first_button);
            // Index 1 must exist. With a one-item array this throws, the catch below takes it, and
            // the dialog never appears.
            btnHowToSearch.setText(onbording_search_and_lines_btn.get(0));
            Button btnHowToSeeLines = dialog.findViewById(R.id.second_button);
            btnHowToSeeLines.setText(onbording_search_and_lines_btn.get(1));
            ((TextView) dialog.findViewById(R.id.first_txt)).setText(onbording_search_and_lines_texts.get(0));
            ((TextView) dialog.findViewById(R.id.second_txt)).setText(onbording_search_and_lines_texts.get(1));
            btnHowToSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A missing "deep_link" or an unparsable link is only printed. The dialog
                        // is dismissed either way.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.getJSONObject(0).getString("deep_link")))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            btnHowToSeeLines.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.getJSONObject(1).getString("deep_link")))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
            ((SimpleDraweeView) dialog.findViewById(R.id.first_img)).setImageURI(Uri.parse(items.getJSONObject(0).getString("img_link")));
            ((SimpleDraweeView) dialog.findViewById(R.id.second_img)).setImageURI(Uri.parse(items.getJSONObject(1).getString("img_link")));
            // Shown only after every label, listener and image is set, so a partial dialog never
            // appears.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Fixed when the activity is constructed. savePlace refuses any point outside it.
     */
    public LatLngBounds mapBounds = new LatLngBounds(boundsSouthwest, boundsNortheast);

    public Route route;
    public ArrayList reportTypes = new ArrayList<>();
    public Dialog activeDialog;
    public ProgressDialog loadingDialog;
    public View overlayView;
    public View rootView;
    public TextView headerText;
    public SimpleDraweeView profileImage;
    public SimpleDraweeView avatarImage2;
    public TextView levelText;
    public NestedScrollView mScrollView;
    public ConfigCiudad cityConfig;
    public BottomSheetBehavior bottomSheetBehavior2;
    public SharedPreferences preferences;
    public ExtendedFloatingActionButton extendedFab;
    public BottomNavigationView bottomNavigation;

    public boolean initialized = false;
    public ArrayList favPlaceList = new ArrayList<>();
    public boolean firstLoad2 = true;
    public FavPlace selectedFavPlace;

    public final ArrayList ads = new ArrayList<>();

    public float cameraZoom;

    public String selectedReportId;

    public SharedPreferences prefs;

    public boolean appLastReview = true;
    public boolean favLoaded = false;

    public int retryCount = 0;

    public boolean isBusy = false;
    public boolean cameraPaddingSet = false;

    /**
     * Always completes the source. On any failure, for example a null cityConfig, the counts that
     * were not reached stay 0. If only the second query fails, the result is {n, 0}.
     */
    public final void loadCounts(TaskCompletionSource<long[]> taskCompletionSource) {
        long[] counts = new long[]{0, 0};
        try {
            AppDatabase database = l0.Y(getApplicationContext());
            counts[0] = database.h().a(false, String.valueOf(cityConfig.getCityId())).size();
            counts[1] = database.i().f().size();
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // trySetResult does not throw when the source was already completed elsewhere.
        taskCompletionSource.trySetResult(counts);
    }

    public z0 placesAdapter;

    /**
     * A null location means no last known fix. It is handled like a failed lookup.
     */
    public final void onLocationResult(FavPlace favPlace, CommonResult result, Location location) {
        if (location == null) {
            openSearchPreview(favPlace.getLatLng(), true, false);
            return;
        }
        // Stored before opening results, so the detail and preview screens see the fresh position.
        UalabeeUser.getInstance().setLocation(location);

        if (result != null) {
            openSearchResultDetails(result);
        } else {
            openSearchPreview(favPlace.getLatLng(), false, false);
        }
    }

    /**
     * cityConfig must already be set, because its map center is read first without a check.
     */
    public final void requestLocationAndCenter()
    {
        LatLng defCenter = new LatLng(cityConfig.getMapConf().getMapCenterLat(), cityConfig.getMapConf().getMapCenterLng());
        // Either fine or coarse permission is enough to try a real location. Without both, stops
        // near the configured city center are loaded.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            loadNearbyStops(1000d, defCenter);
            // The loading dialog is dismissed here only. The other branches leave that to later
            // steps.
            if (loadingDialog != null) loadingDialog.dismiss();
            return;
        }
        if(checkLocationEnabled())
        {
            requestLastLocation();
        }else
        {
            loadNearbyStops(1000d, defCenter);
        }
    }

    /**
     * Dispatches on the prefix of the action URI. Any exception, including a null URI, is printed
     * and the ad does nothing.
     */
    public final void handleAdAction(Ad ad, String source) {
        try {
            if (ad.getAction_uri().startsWith("contest:")) {
                // split(":")[1] keeps only the text between the first and second colon. "contest:"
                // alone splits to ["contest"], so [1] throws and the ad silently does nothing.
                String contest = ad.getAction_uri().split(":")[1];
                ProgressDialog pd = new ProgressDialog(this);
                // Not cancelable, so a second tap cannot start another lookup. It is dismissed
                // when the Firestore read completes, successful or not.
                pd.setCancelable(false);
                pd.setMessage(getText(R.string.loading));
                pd.show();
                l0.h0().document("/contests/" + contest + "/entries/" + UalabeeUser.getInstance().getUserId()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        pd.dismiss();
                        try {
                            // getResult() throws on a failed read. That case is logged to
                            // Crashlytics instead of opening a dialog.
                            if (task.getResult().exists()) {
                                Toast.makeText(MapsActivity.this, R.string.already_participated, Toast.LENGTH_SHORT).show();
                            } else {
                                r dialog = new r(MapsActivity.this, contest, ad, source, String.valueOf(getCityConfig2(MapsActivity.this).getCityId()));
                                dialog.show();
                            }
                        } catch (Exception e) {
                            Log.e("MapsActivity", e.toString(), e);
                            FirebaseCrashlytics.getInstance().log(
                                    "E/" + getClass().getName()
                                            + "MapsActivity.onComplete:Route: " + l0.k0());
                            FirebaseCrashlytics.getInstance().recordException(e);

                        }
                    }
                });
            } else if (ad.getAction_uri().startsWith("discount_coupon:")) {
                String coupon = ad.getAction_uri().split(":")[1];
                // Coupons need the l0.B1 check to pass. Otherwise l0.o1 runs and no dialog opens.
                if (!l0.B1(this)) {
                    l0.o1(this, false, true);
                    return;
                }
                s dialog = new s(this, coupon, ad, source, String.valueOf(cityConfig.getCityId()));
                // Skipped while finishing, since showing a dialog on a finishing activity fails.
                if (!isFinishing()) dialog.show();
            } else if (ad.getAction_uri().startsWith("tel:")) {
                // ACTION_DIAL only pre-fills the dialer, so no call permission is needed.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(ad.getAction_uri())));
            } else if (ad.getAction_uri().startsWith("package:")) {
                // "package:" is 8 characters, so substring(8) passes what follows the prefix.
                l0.q1(ad.getAction_uri().substring(8), this);
            } else {
                // Any other URI, including a plain web link, is opened in WebViewActivity.
                startActivity(new Intent(this, WebViewActivity.class).putExtra("url", ad.getAction_uri()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onRoutinesLoaded(Task results) {
        if (results.isSuccessful() && (Boolean) results.getResult()) {
            for (Routine routine : UalabeeUser.getInstance().getRoutines()) {
                // Each routine calendar gets setArray before the list is handed to l.H.
                routine.getRoutineCalendar().setArray();
            }
            System.out.println("Acme routines: results cargados");
            l.H(UalabeeUser.getInstance().getRoutines(), this, false);
        }
    }

    public final void onLocationFailed(FavPlace favPlace, Exception e) {
        openSearchPreview(favPlace.getLatLng(), true, false);
        System.out.println("La obtención de la posición falló");
    }

    /**
     * reportTypes is replaced before the query, so a later caller never sees the previous types.
     * The returned task finishes only when loadReportTypes completes the source.
     */
    public final Task loadAlertTypes() {
        TaskCompletionSource source = new TaskCompletionSource<>();

        reportTypes = new ArrayList<>();

        l0.h0().collection("/global/alert_types/data").get().addOnCompleteListener(task -> loadReportTypes(source, task));

        return source.getTask();
    }

    public final void showSnackbar(String msg, int lengthLong) {
        l0.V0(rootView, msg, lengthLong).setAction("Action", null).show();
        rootView.setFitsSystemWindows(false);
    }

    public final void savePlace(String text, LatLng latLng, String type, String address) {
        // Points outside the city bounds are refused before anything is written.
        if (!mapBounds.contains(latLng)) {
            showSnackbar(getString(R.string.place_outside_bounds, cityConfig.getCityName()), 0);
            return;
        }
        if (cityConfig == null) {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_LONG).show();
            return;
        }

        System.out.println("place = [" + text + "]");

        // A non-null type is saved straight to the global saved_places collection. A null type
        // asks the user for a name and saves under the user's own places.
        if (type != null) {
            Map<String, Object> favPlace = new HashMap<>();
            favPlace.put("city_id", cityConfig.getCityId());
            favPlace.put("user_id", UalabeeUser.getInstance().getUserId());
            favPlace.put("location", new GeoPoint(latLng.latitude, latLng.longitude));
            favPlace.put("address", address);
            favPlace.put("type", type);

            // The id and name stay empty. Unlike the named branch, no Firestore id is copied back
            // after the write.
            selectedFavPlace = new FavPlace(
                    "",
                    "",
                    (GeoPoint) favPlace.get("location"),
                    cityConfig.getCityId(),
                    type,
                    address);

            System.out.println("favPlace = " + favPlace);

            // Home or work without routines: suggest creating one
            if ((type.equals("home") || type.equals("work"))
                    && UalabeeUser.getInstance().getRoutines().isEmpty()) {
                // Shown before the write is attempted, whatever its outcome.
                showRoutinesOnboardingDialog(getString(R.string.add_routine_suggestion_title),
                        new SpannableString(getString(R.string.add_routine_suggestion_desc)),
                        selectedFavPlace, type.equals("home"));
            }

            // A failed write reaches both the else branch and the failure listener.
            l0.h0().collection("/global/users/saved_places").add(favPlace).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    if (getSelectedFavPlace(MapsActivity.this) != null) {
                        selectFavPlace(MapsActivity.this, getSelectedFavPlace(MapsActivity.this));
                    }
                    showStatus(MapsActivity.this, getString(R.string.added_successfully), -1);
                    Bundle analytics = new Bundle();
                    if (UalabeeUser.getInstance().getLocation() != null){
                        analytics.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                        analytics.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                    }
                    analytics.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                    analytics.putString("user_gender", UalabeeUser.getInstance().getGender());
                    analytics.putString("user_id", UalabeeUser.getInstance().getUserId());
                    analytics.putString("place_type", "work");
                    l0.O0(this, "add_fav_place", analytics);
                    getFavRecycler(MapsActivity.this).getLayoutManager().scrollToPosition(0);
                } else {
                    Log.e("MapsActivity", task.getException().toString(), task.getException());
                    FirebaseCrashlytics.getInstance().log(
                            "E/" + this.getClass().getName()
                                    + "MapsActivity.onComplete:Route: " + l0.k0());
                    FirebaseCrashlytics.getInstance().recordException(task.getException());

                }
            }).addOnFailureListener(e -> logFirebaseFailure(e));
        } else {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_set_place_name);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            dialog.show();
            final MaterialButton btnGuardar = dialog.findViewById(R.id.btnGuardar);
            MaterialButton btnCancelar = dialog.findViewById(R.id.btnCancelar);
            final EditText etNombre = dialog.findViewById(R.id.etNombre);
            // The suggested text is only a hint. Select-all lets a typed name replace any
            // prefilled text in one go.
            etNombre.setSelectAllOnFocus(true);
            etNombre.setHint(text);

            btnGuardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name falls back to the suggested text
                    if (etNombre.getText().toString().isEmpty()) {
                        // Then the name is trimmed. A whitespace-only entry like "   " is not
                        // empty here, trims to "", and nothing is saved, though the dialog still
                        // closes.
                        etNombre.setText(text);
                    }
                    etNombre.setText(etNombre.getText().toString().trim());
                    if (!etNombre.getText().toString().equals("")) {
                        // Type stays null and the suggested text becomes the address.
                        setSelectedFavPlace(MapsActivity.this, new FavPlace("", etNombre.getText().toString(), new GeoPoint(latLng.latitude, latLng.longitude), getCityConfig2(MapsActivity.this).getCityId(), null, text));
                        System.out.println("favPlace = " + getSelectedFavPlace(MapsActivity.this));
                        // Needs a signed-in Firebase user, because getCurrentUser() is
                        // dereferenced directly.
                        l0.h0().collection("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/places").add(getSelectedFavPlace(MapsActivity.this).toMap()).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                            @Override
                            public void onComplete(@NonNull Task<DocumentReference> task) {
                                if (task.isSuccessful()) {
                                    // Copies the Firestore-generated id onto the selected place,
                                    // so later edits can address that document.
                                    getSelectedFavPlace(MapsActivity.this).setId(task.getResult().getId());
                                    if (getSelectedFavPlace(MapsActivity.this) != null) {
                                        selectFavPlace(MapsActivity.this, getSelectedFavPlace(MapsActivity.this));
                                    }
                                    showStatus(MapsActivity.this, getString(R.string.added_successfully), -1);
                                    Bundle analytics = new Bundle();
                                    if (UalabeeUser.getInstance().getLocation() != null){
                                        analytics.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                        analytics.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                    }
                                    analytics.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                    analytics.putString("user_gender", UalabeeUser.getInstance().getGender());
                                    analytics.putString("user_id", UalabeeUser.getInstance().getUserId());
                                    analytics.putString("place_type", "other");
                                    l0.O0(MapsActivity.this, "add_fav_place", analytics);
                                } else {
                                    Log.e("MapsActivity", task.getException().toString(), task.getException());
                                    FirebaseCrashlytics.getInstance().log(
                                            "E/" + this.getClass().getName()
                                                    + "MapsActivity.onComplete:Route: " + l0.k0());
                                    FirebaseCrashlytics.getInstance().recordException(task.getException());

                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                Log.e("MapsActivity", "onFailure: Firebase", e);
                            }
                        });
                    }
                    dialog.dismiss();
                }
            });
            btnCancelar.setOnClickListener(v -> dismissDialog(dialog, v));

        }
        // Runs right away in both branches, even while the name dialog is still open.
        mScrollView.scrollTo(0, 0);
        bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public final void onNotifPrefsChecked(Task task) {
        if (task.isSuccessful() && (Boolean) task.getResult()) {
            // Notifications count as enabled when the preference was never written. They are off
            // only when it is explicitly false.
            if ((!prefs.contains(getString(R.string.pref_key_routine_notif_enable))
                    || prefs.getBoolean(getString(R.string.pref_key_routine_notif_enable), false))
                    && !UalabeeUser.getInstance().getRoutines().isEmpty()) {
                C.d.getTask().addOnCompleteListener(MapsActivity.this::onRoutinesLoaded);
            }
        }
    }

    public g0 busStopAdapter;
    public ImageView iconView2;

    public LinearLayout bottomSheetLayout;

    public final void onPlaceSelected(FavPlace favPlace, CommonResult result) {
        // Only the key's presence matters; the stored false is never read. busStopAdapter.l()
        // therefore runs once, on the first home or work selection.
        if (!preferences.contains("first-time-show-shortcuts-places")
                && (favPlace.getType().equals("home") || favPlace.getType().equals("work"))) {
            preferences.edit().putBoolean("first-time-show-shortcuts-places", false).apply();
            busStopAdapter.l();
        }
        // Anonymous or signed-out users are sent to l0.o1 instead of using places.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
            // A place without coordinates is picked on the map first
            if (favPlace.getLocation().equals(new GeoPoint(0, 0))) {
                Intent intent = new Intent(this, PlacePickerActivity.class);
                intent.putExtra("extra-config-ciudad", cityConfig);
                intent.putExtra("extra-from-places", false);
                intent.putExtra("extra-place-type", favPlace.getType());
                try {
                    // The picked place comes back to onActivityResult with request code 5.
                    startActivityForResult(intent, 5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            mScrollView.scrollTo(0, 0);
            bottomSheetBehavior2.setState(BottomSheetBehavior.STATE_COLLAPSED);
            LatLng favPlaceLatLng = new LatLng(favPlace.getLocation().getLatitude(), favPlace.getLocation().getLongitude());
            // Any type other than "saved_place" or "home" is labeled as work.
            if (favPlace.getType().equals("saved_place")) {
                setLocationAddress(favPlace.getName());
            } else {
                if (favPlace.getType().equals("home")) {
                    setLocationAddress(getString(R.string.home));
                } else {
                    setLocationAddress(getString(R.string.work));
                }
            }
            FusedLocationProviderClient mFusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(this);

            // Either location permission allows reading the last fix. Without both, the preview
            // opens as if the lookup had failed.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                openSearchPreview(favPlace.getLatLng(), true, false);
            } else {
                // The listeners are tied to this activity, so they are dropped if it stops before
                // the lookup ends.
                mFusedLocationProviderClient.getLastLocation()
                        .addOnSuccessListener(this, location -> onLocationResult(favPlace, result, location))
                        .addOnFailureListener(this, failed -> onLocationFailed(favPlace, failed));
            }
        } else {
            l0.o1(this, false, true);
        }
    }

    public final void updateProfileUI() {
        if (l0.B1(this)) {
            appLastReview = UalabeeUser.getInstance().isAppLastReview();
            profileImage.setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
            avatarImage2.setImageURI(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());

            Level level = null;
            // The level is matched by id in l0.k. An unknown id shows the raw level value instead
            // of a name.
            for (Level l : l0.k) {
                if (l.getId().equals(UalabeeUser.getInstance().getLevel())) {
                    level = l;
                    break;
                }
            }

            if (level != null) {
                levelText.setText(level.getName());
            } else {
                levelText.setText(UalabeeUser.getInstance().getLevel());
            }

            headerText.setText(String.valueOf(UalabeeUser.getInstance().getScore()));
            initUser().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(@NonNull Task task) {
                    // Runs when initUser finishes, whether it succeeded or failed.
                    getOverlayView(MapsActivity.this).setVisibility(View.GONE);
                    getOverlayView2(MapsActivity.this).setVisibility(View.VISIBLE);
                    // Profile setup pending and birthday timestamp less than 16 years ago
                    if ((UalabeeUser.getInstance().isInitProfileSetup() && (System.currentTimeMillis() - UalabeeUser.getInstance().getBirthdayTimestamp()) < Long.parseLong("504576000000"))) {
                        // 504576000000 ms is 5,840 days, which is 16 × 365, so leap days are not
                        // counted. A birthday in the future gives a negative difference and also
                        // passes.
                        startActivity(
                                new Intent(MapsActivity.this, CompleteProfileActivity.class)
                                        .putExtra("city-id", String.valueOf(getCityConfig2(MapsActivity.this).getCityId()))
                        );
                    }
                }
            });
        } else {
            profileImage.setActualImageResource(R.drawable.user_profile);
        }
    }
}
