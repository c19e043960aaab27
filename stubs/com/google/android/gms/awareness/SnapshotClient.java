// Stand-in for Play services Awareness' SnapshotClient (play-services-awareness is not served):
// the location is the newest last-known location of the device's LocationManager providers; the
// detected activity is the one last set with setDetectedActivity (this host has no activity
// sensor), UNKNOWN until then.
package com.google.android.gms.awareness;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.awareness.snapshot.LocationResponse;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotClient {
    private static ActivityRecognitionResult detectedActivity;

    private final Context context;

    SnapshotClient(Context context) {
        this.context = context;
    }

    /** Sets the activity the device reports; read by getDetectedActivity. */
    public static synchronized void setDetectedActivity(ActivityRecognitionResult result) {
        detectedActivity = result;
    }

    public Task<LocationResponse> getLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        if (newest == null) {
            return Tasks.forException(new IllegalStateException("No location is known on this device yet"));
        }
        return Tasks.forResult(new LocationResponse(newest));
    }

    public Task<DetectedActivityResponse> getDetectedActivity() {
        ActivityRecognitionResult result;
        synchronized (SnapshotClient.class) {
            result = detectedActivity;
        }
        if (result == null) {
            result = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.UNKNOWN, 100),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        }
        return Tasks.forResult(new DetectedActivityResponse(result));
    }
}
