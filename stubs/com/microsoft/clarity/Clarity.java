// Stand-in for the Microsoft Clarity SDK (com.microsoft.clarity:clarity, not served): no session
// recording or upload; it keeps the session's project and custom user id and logs them at the
// configured level.
package com.microsoft.clarity;

import android.content.Context;
import android.util.Log;

import com.microsoft.clarity.models.LogLevel;

public final class Clarity {
    private static final String TAG = "Clarity";
    private static ClarityConfig config;
    private static String customUserId;

    private Clarity() {
    }

    /** Starts the session; false when the config has no project id. */
    public static synchronized Boolean initialize(Context context, ClarityConfig clarityConfig) {
        if (clarityConfig == null || clarityConfig.getProjectId() == null || clarityConfig.getProjectId().isEmpty()) {
            return false;
        }
        config = clarityConfig;
        log("session started for project " + clarityConfig.getProjectId() + " in " + context.getPackageName());
        return true;
    }

    /** Tags the session with the user id; false for a blank id or before initialize. */
    public static synchronized Boolean setCustomUserId(String userId) {
        if (config == null || userId == null || userId.trim().isEmpty()) {
            return false;
        }
        customUserId = userId;
        log("custom user id " + customUserId);
        return true;
    }

    private static void log(String message) {
        if (config.getLogLevel().compareTo(LogLevel.Info) <= 0) {
            Log.i(TAG, message);
        }
    }
}
