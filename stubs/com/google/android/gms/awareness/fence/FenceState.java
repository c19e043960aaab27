// Stand-in for Play services Awareness' FenceState (play-services-awareness is not served): the
// state of a fence, read from the extras of the broadcast a fence sends (EXTRA_FENCE_KEY,
// EXTRA_CURRENT_STATE), with Awareness' state values.
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public class FenceState {
    public static final int UNKNOWN = 0;
    public static final int TRUE = 2;

    public static final String EXTRA_FENCE_KEY = "com.google.android.gms.awareness.fence.FENCE_KEY";
    public static final String EXTRA_CURRENT_STATE = "com.google.android.gms.awareness.fence.CURRENT_STATE";

    private final String fenceKey;
    private final int currentState;

    private FenceState(String fenceKey, int currentState) {
        this.fenceKey = fenceKey;
        this.currentState = currentState;
    }

    public static FenceState extract(Intent intent) {
        return new FenceState(intent.getStringExtra(EXTRA_FENCE_KEY), intent.getIntExtra(EXTRA_CURRENT_STATE, UNKNOWN));
    }

    public String getFenceKey() {
        return fenceKey;
    }

    public int getCurrentState() {
        return currentState;
    }
}
