/*
 * Application subclass that publishes itself through a static field and, in onCreate, starts the
 * analytics, auth, image and map SDKs before building the app-wide city and user singletons.
 * Remote config work runs asynchronously. Its completion callback reads a feature flag, the web
 * view URL blacklist and the user group, and logs a one-time first-open event, while the rest of
 * onCreate continues without waiting. Because getAppContext returns the static field, it is only
 * meaningful once the system has constructed this class.
 */
package com.fenrevo.fenrevo;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.geo.location.AWSLocationGeoPlugin;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.fenrevo.fenrevo.objects.CityData;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.receivers.BootCompleteAndPackageReplacedReceiver;
import com.microsoft.clarity.Clarity;
import com.microsoft.clarity.ClarityConfig;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.l0;
import com.microsoft.clarity.models.LogLevel;

import io.heap.core.Heap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import pe.treep.app.R;

public class UalabeeApplication extends Application implements OnMapsSdkInitializedCallback {
    /**
     * The static initializer builds a throwaway instance with no base context; the system-created
     * application replaces it when its own constructor runs.
     */
    public static UalabeeApplication instance = new UalabeeApplication();

    public UalabeeApplication() {
        instance = this; // <--- fill 'instance' in android Context.
        // In this way we can obtain android 'Context' acting statically from anywhere when we need it
    }

    static public Context getAppContext() {
        // you will get android context acting statically
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // clarity
        ClarityConfig config = new ClarityConfig("YOUR_CLARITY_PROJECT_ID");
        config.setLogLevel(LogLevel.None);
        Clarity.initialize(getApplicationContext(), config);
        // support vector drawables
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // firebase
        FirebaseApp.initializeApp(this);
        // Firebase is initialized before Crashlytics is obtained, and Crashlytics must exist
        // before the Amplify block below, whose failures are reported through it.
        FirebaseAnalytics.getInstance(this);
        FirebaseCrashlytics.getInstance();

        // heap analytics
        Heap.startRecording(getAppContext(), "YOUR_HEAP_APP_ID");
        // amplify
        try {
            // Plugins are added before configure, which reads them; if adding or configuring
            // throws, the exception is recorded and startup continues.
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.addPlugin(new AWSLocationGeoPlugin());
            Amplify.configure(getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Fresco.initialize(this, ImagePipelineConfig
                .newBuilder(this)
                .setProgressiveJpegConfig(new SimpleProgressiveJpegConfig())
                .setResizeAndRotateEnabledForNetwork(true)
                .setDownsampleEnabled(true)
                .build());
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().build());
        // Defaults from the XML resource are what getBoolean and getString return until a fetch
        // activates newer values.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        SharedPreferences prefs = getSharedPreferences("not_backup_preferences", MODE_PRIVATE);
        // Captured before the fetch starts so the first-open event below carries the launch time,
        // not the time the callback ran.
        long startTime = System.currentTimeMillis();

        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task4) {
                // Any exception in this block, such as a blacklist value that is not a JSON array,
                // skips every later step, including the first-open check.
                try {
                    boolean isAmplitudeEnabled =
                            FirebaseRemoteConfig.getInstance().getBoolean("amplitude_analytics_enabled");
                    if (isAmplitudeEnabled) {
                        com.amplitude.api.Amplitude.getInstance()
                                .initialize(getApplicationContext(), getString(R.string.amplitudeKey))
                                .enableForegroundTracking(UalabeeApplication.this);
                    }

                    String urlFiltersArrayStr =
                            FirebaseRemoteConfig.getInstance().getString("webview_url_blacklist");
                    // The value must be a JSON array of strings; for example ["a","b"] becomes a
                    // two-element String array stored in l0.b.
                    JSONArray json = new JSONArray(urlFiltersArrayStr);
                    List<String> list = new ArrayList<>();
                    for(int i = 0; i<json.length(); i++) {
                        list.add(json.getString(i));
                    }
                    l0.b = list.toArray(new String[0]);
                    String userGroup = FirebaseRemoteConfig.getInstance().getString("user_group");
                    UalabeeUser.getInstance().setUserProperty(UalabeeApplication.getAppContext(), "user_group", userGroup);
                    UalabeeUser.getInstance().setExperimentGroup(UalabeeApplication.getAppContext());
                    // The preference key is written only after the event is logged, so the event
                    // fires once for these preferences, and again on a later launch if logging
                    // throws before the write.
                    if (!prefs.contains("pref-key-installed-at-v1")) {
                        Bundle data = C.Companion.G(CityData.getInstance().getConfig());
                        l0.P0(UalabeeApplication.getAppContext(), "custom_first_open", data, startTime);
                        prefs.edit().putLong("pref-key-installed-at-v1",System.currentTimeMillis()).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Every ID token change, including sign-in and sign-out, pushes a token refresh to the
        // user singleton.
        FirebaseAuth.getInstance().addIdTokenListener(new FirebaseAuth.IdTokenListener() {
            @Override
            public void onIdTokenChanged(@NonNull FirebaseAuth auth) {
                UalabeeUser.getInstance().updateIdToken();
            }
        });
        // places
        Places.initializeWithNewPlacesApiEnabled(getApplicationContext(), this.getString(R.string.google_api_key));
        // init global objects
        ConfigCiudad cityConfig = C.c(this);
        // A null city config leaves CityData uninitialized rather than failing startup.
        if (cityConfig != null) {
            CityData.getInstance().initialize(cityConfig);
        }
        UalabeeUser.getInstance().initialize(this, Boolean.FALSE, false);
        // Runs after initialize and again from the remote config callback, once the user group has
        // been refreshed there.
        UalabeeUser.getInstance().setExperimentGroup(this);
        ComponentName receiver = new ComponentName(UalabeeApplication.getAppContext(), BootCompleteAndPackageReplacedReceiver.class);
        PackageManager pm = UalabeeApplication.getAppContext().getPackageManager();
        // The boot and package-replaced receiver is enabled on every start; DONT_KILL_APP keeps
        // the running process alive during the change.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        // Requests the latest maps renderer; the result arrives in onMapsSdkInitialized, which
        // ignores it.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
    }

    @Override
    public void onMapsSdkInitialized(@NonNull MapsInitializer.Renderer renderer) {

    }


}
