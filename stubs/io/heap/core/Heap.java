// Stand-in for Heap (io.heap.core:heap-android-core, not served): no capture or upload; it keeps
// the environment it records for and the identity of the user, and logs both.
package io.heap.core;

import android.content.Context;
import android.util.Log;

public final class Heap {
    private static final String TAG = "Heap";
    private static String environmentId;
    private static String identity;

    private Heap() {
    }

    public static synchronized void startRecording(Context context, String envId) {
        environmentId = envId;
        Log.d(TAG, "recording for environment " + environmentId + " in " + context.getPackageName());
    }

    /** Drops an identify made before startRecording. */
    public static synchronized void identify(String identity) {
        if (environmentId == null || identity == null || identity.isEmpty()) {
            return;
        }
        Heap.identity = identity;
        Log.d(TAG, "identified as " + Heap.identity);
    }
}
