// Stand-in for Play services Awareness' DetectedActivityResponse (play-services-awareness is not
// served).
package com.google.android.gms.awareness.snapshot;

import com.google.android.gms.location.ActivityRecognitionResult;

public class DetectedActivityResponse {
    private final ActivityRecognitionResult result;

    public DetectedActivityResponse(ActivityRecognitionResult result) {
        this.result = result;
    }

    public ActivityRecognitionResult getActivityRecognitionResult() {
        return result;
    }
}
