package com.microsoft.clarity.Z4;

import android.os.Build;

/**
 * Guard run before a notification channel is built (AlarmManagerBroadcastReceiver): notification
 * channels exist from Android 8.0 (API 26) on, so building one on an older platform is a caller
 * error, reported here rather than as a missing class later.
 */
public final class f {
    private f() {
    }

    public static void a() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new IllegalStateException("Notification channels need API 26, this is API " + Build.VERSION.SDK_INT);
        }
    }
}
