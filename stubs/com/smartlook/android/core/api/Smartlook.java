// Stand-in for Smartlook (com.smartlook.android:smartlook-analytics, not served): no recording or
// upload; it keeps the project key, whether recording was started (only with a key, as Smartlook
// requires) and the user's name, e-mail, identifier and properties.
package com.smartlook.android.core.api;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Smartlook {
    private static final String TAG = "Smartlook";
    private static final Smartlook INSTANCE = new Smartlook();

    private final Preferences preferences = new Preferences();
    private final User user = new User();
    private boolean recording;

    private Smartlook() {
    }

    public static Smartlook getInstance() {
        return INSTANCE;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public User getUser() {
        return user;
    }

    public synchronized void start() {
        if (preferences.projectKey == null || preferences.projectKey.isEmpty()) {
            Log.w(TAG, "start() without a project key: not recording");
            return;
        }
        // Only a flag is set here; unlike the Smartlook SDK, which begins capturing the session,
        // nothing is recorded or uploaded.
        recording = true;
        Log.d(TAG, "recording for project " + preferences.projectKey);
    }

    public static final class Preferences {
        private String projectKey;

        public synchronized void setProjectKey(String projectKey) {
            this.projectKey = projectKey;
        }
    }

    public static final class User {
        private final Properties properties = new Properties();
        private String name;
        private String email;
        private String identifier;

        public synchronized void setName(String name) {
            this.name = name;
        }

        public synchronized void setEmail(String email) {
            this.email = email;
        }

        public synchronized void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public Properties getProperties() {
            return properties;
        }
    }

    public static final class Properties {
        private final Map<String, String> values = new HashMap<>();

        public synchronized Properties putString(String name, String value) {
            values.put(name, value);
            return this;
        }
    }
}
