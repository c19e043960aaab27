package com.fenrevo.fenrevo.activities;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.microsoft.clarity.L4.h;
import com.microsoft.clarity.N4.g0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.d5.l0;
import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

public class MapsActivity extends b implements OnMapReadyCallback {

    public static boolean fullScreenMode;
    public static String LAST_DESTINATION_PREF_KEY = "pref-last-used-destination";
    /**
     * 8000 ms, which is 8 seconds.
     */
    public static long adRotationMillis = 8000L;

    public SharedPreferences prefs;
    public TextView priceText;
    public LinearLayout bottomSheetLayout;
    public String deviceId;
    public AppUpdateManager appUpdateManager;
    public g0 busStopAdapter;
    public ExtendedFloatingActionButton myLocationFab;
    public BottomNavigationView bottomNav;
    public MaterialButton confirmButton;

    // Estados internos
    public final ArrayList pendingMarkers = new ArrayList<>();
    public final ArrayList favPlaces = new ArrayList<>();
    public boolean isDialogShown = false;
    public int retryCount = 0;
    public boolean isBusy = false;
    public int bottomPaddingDp;

    /**
     * Inner class, so it reaches the enclosing MapsActivity through MapsActivity.this. It cannot
     * outlive the activity without holding it.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A broadcast without extras skips the state and stop refresh.
            if (extras != null) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

                // && binds tighter than ||, so a refresh runs when pending data is null, or when
                // it is empty and a city config exists. Either way it also needs a connected
                // network. A null active network counts as offline.
                if ((getPendingData(MapsActivity.this) == null
                        || getPendingData(MapsActivity.this).isEmpty() && getCityConfig2(MapsActivity.this) != null)
                        && activeNetInfo != null && activeNetInfo.isConnected()) {
                    refreshState(MapsActivity.this);
                    refreshStops(MapsActivity.this);
                }
            }

            // This runs on every broadcast, with or without extras and whether or not the network
            // is up.
            refreshMapView2(MapsActivity.this);
        }
    }

    public static void requestLocationAndActivity(Context context) {
        // The last known location is read only when both fine and coarse location are granted. The
        // activity snapshot below is requested either way.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            Task<Location> locationTask = mFusedLocationProviderClient.getLastLocation();
            locationTask.addOnCompleteListener(new OnCompleteListener<Location>() {
                @SuppressLint("LogNotTimber")
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful()) {
                        // getLastLocation can succeed with a null result. In that case the user's
                        // stored location stays as it was.
                        if (task.getResult() != null) {
                            Location location = task.getResult();
                            UalabeeUser.getInstance().setLocation(location);
                        }
                    } else {
                        if (task.getException() != null) {
                            Log.e("MapsActivity", task.getException().toString(), task.getException());
                        } else {
                            Log.e("MapsActivity", "Exception is NULL", task.getException());
                        }
                        // getClass() here names the anonymous listener class, not MapsActivity.
                        FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + l0.k0());
                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                    }
                }
            });
        }

        /* Awareness */
        Awareness.getSnapshotClient(context).getDetectedActivity()
                .addOnCompleteListener(new OnCompleteListener<DetectedActivityResponse>() {
                    @SuppressLint("LogNotTimber")
                    @Override
                    public void onComplete(@NonNull Task<DetectedActivityResponse> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                ActivityRecognitionResult ar = task.getResult().getActivityRecognitionResult();
                                // The most probable activity is stored as its toString text, not
                                // as a type code.
                                DetectedActivity probableActivity = ar.getMostProbableActivity();
                                UalabeeUser.getInstance().setCurrentActivity(probableActivity.toString());
                                System.out.println("probableActivity = " + probableActivity);
                                System.out.println("ar.toString() = " + ar.toString());
                            }
                        } else {
                            if (task.getException() != null) {
                                Log.e("MapsActivity", task.getException().toString(), task.getException());
                            } else {
                                Log.e("MapsActivity", "Exception is NULL", task.getException());
                            }
                            FirebaseCrashlytics.getInstance().log("E/" + getClass().getName() + "MapsActivity.onComplete:Route: " + l0.k0());
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                        }
                    }
                });
    }

    public static SharedPreferences getPrefs(MapsActivity activity) {
        return activity.prefs;
    }

    public static void runSetupMap(MapsActivity activity) {
        activity.setupMap();
    }

    public static void runUpdateUi(MapsActivity activity) {
        activity.updateUi();
    }

    /**
     * Returns the value it was given, so a caller can set the flag and test it in one expression.
     */
    public static boolean setBusy(MapsActivity activity, boolean busy) {
        activity.isBusy = busy;
        return busy;
    }

    public static MaterialButton getConfirmButton(MapsActivity activity) {
        return activity.confirmButton;
    }

    public static void runRefreshLocation(MapsActivity activity) {
        activity.refreshLocation();
    }

    public static ArrayList getPendingMarkers(MapsActivity activity) {
        return activity.pendingMarkers;
    }

    public static void runMoveCameraTo(MapsActivity activity, Double zoom, LatLng position) {
        activity.moveCameraTo(zoom, position);
    }

    public static TextView getPriceText(MapsActivity activity) {
        return activity.priceText;
    }

    public static ExtendedFloatingActionButton getMyLocationFab(MapsActivity activity) {
        return activity.myLocationFab;
    }

    public static int getRetryCount(MapsActivity activity) {
        return activity.retryCount;
    }

    public static ArrayList getFavPlaces(MapsActivity activity) {
        return activity.favPlaces;
    }

    // Posts the user report to the backend and logs it to analytics; the task gets the server's JSON answer
    public static void sendUserReport(JSONObject object, TaskCompletionSource source) {
        try {
            // The report_location coordinates are read first. If lat or lng is missing, the task
            // fails before any request is built or sent.
            double reportLat = object.getJSONObject("report_location").getDouble("lat");
            double reportLng = object.getJSONObject("report_location").getDouble("lng");
            OkHttpClient client = new OkHttpClient();
            // HttpUrl.get throws on a malformed base plus path. The catch below turns that into a
            // failed task.
            String url = HttpUrl.get(h.g() + "userReports/sendReport").newBuilder().build().toString();
            MediaType jsonType = MediaType.parse("application/json;charset=utf-8");
            JSONObject requestJson = new JSONObject();
            JSONObject userReport = new JSONObject();
            // Fields read with get or getInt are required: a missing one throws JSONException and
            // fails the task. Fields guarded by has are copied only when present.
            userReport.put("city_id", object.getInt("city_id"));
            userReport.put("city_name", object.get("city_name"));
            userReport.put("user_nickname", object.get("user_nickname"));
            userReport.put("status_id", object.getInt("status_id"));
            userReport.put("status_name", object.get("status_name"));
            if (object.has("duration")) {
                userReport.put("duration", object.get("duration"));
            }
            userReport.put("report_text", object.get("report_text"));
            userReport.put("icon_url", object.get("icon_url"));
            userReport.put("address", object.get("address"));
            userReport.put("report_location", object.get("report_location"));
            userReport.put("affected_routes", object.get("affected_routes"));
            if (object.has("report_picture_url")) {
                userReport.put("report_picture_url", object.get("report_picture_url"));
            }
            userReport.put("report_type", object.get("report_type"));
            if (object.has("option_value")) {
                userReport.put("option_value", object.get("option_value"));
            }
            if (object.has("entity_type_id")) {
                userReport.put("entity_type_id", object.get("entity_type_id"));
            }
            if (object.has("entity_id")) {
                userReport.put("entity_id", object.get("entity_id"));
            }
            if (object.has("send_push")) {
                userReport.put("send_push", object.getBoolean("send_push"));
            }
            if (object.has("transportation_type_id")) {
                // The request sends this field as transport_type_id. The analytics bundle keeps
                // the input name transportation_type_id.
                userReport.put("transport_type_id", object.getInt("transportation_type_id"));
            }
            requestJson.put("user_report", userReport);
            RequestBody body = RequestBody.create(jsonType, requestJson.toString());
            // execute blocks until the server answers. Call this method off the main thread,
            // because Android rejects network calls there.
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(new Request.Builder().url(url).post(body)
                    .addHeader("Authorization", "Bearer " + UalabeeUser.getInstance().getFirebaseIdToken()).build()));
            // A 429 answer is swapped for the fixed text {result:429}, which org.json reads as
            // {"result":429}. Every other status, errors included, has its body parsed as JSON. A
            // body that is not JSON fails the task at the result step.
            String responseBody = response.code() == 429 ? "{result:429}" : response.body().string();
            Bundle bundle = new Bundle();
            bundle.putString("user_id", UalabeeUser.getInstance().getUserId());
            bundle.putString("os", "android");
            if (UalabeeUser.getInstance().getLocation() != null) {
                bundle.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                bundle.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
            }
            bundle.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
            bundle.putString("user_gender", UalabeeUser.getInstance().getGender());
            // getString turns non-string values into text, so a numeric city_id of 12 becomes "12"
            // in the bundle.
            bundle.putString("city_id", object.getString("city_id"));
            bundle.putString("city_name", object.getString("city_name"));
            if (object.has("duration")) {
                bundle.putString("duration", object.getString("duration"));
            }
            bundle.putString("report_type", object.getString("report_type"));
            bundle.putString("address", object.getString("address"));
            bundle.putDouble("report_lat", reportLat);
            bundle.putDouble("report_lng", reportLng);
            bundle.putString("report_text", object.getString("report_text"));
            if (object.has("option_value")) {
                bundle.putString("option_value", object.getString("option_value"));
            }
            if (object.has("entity_type_id")) {
                bundle.putString("entity_type_id", object.getString("entity_type_id"));
            } else {
                // When the input has no entity_type_id, the analytics bundle uses "map". The
                // request body leaves the field out.
                bundle.putString("entity_type_id", "map");
            }
            if (object.has("entity_id")) {
                bundle.putString("entity_id", object.getString("entity_id"));
            }
            if (object.has("send_push")) {
                bundle.putString("send_push", object.getString("send_push"));
            }
            if (object.has("transportation_type_id")) {
                bundle.putString("transportation_type_id", object.getString("transportation_type_id"));
            }
            // The analytics event goes out before the response body is parsed, so it is recorded
            // even when the task later fails on an unparsable answer.
            l0.O0(UalabeeApplication.getAppContext(), "send_user_report", bundle);
            // The trySet calls do nothing if the task is already complete, so a second completion
            // does not throw.
            source.trySetResult(new JSONObject(responseBody));
        } catch (Exception e) {
            e.printStackTrace();
            source.trySetException(e);
        }
    }
}
