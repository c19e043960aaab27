package com.fenrevo.fenrevo.activities;

/**
 * Runs 16 s after the recharge spots are shown: the extended "clear" button shrinks to its icon,
 * like the other buttons the map extends for a while.
 */
public class RefillSpotsTimeout implements Runnable {
    private final MapsActivity activity;

    public RefillSpotsTimeout(MapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MapsActivity.getFabFavorite(activity).shrink();
    }
}
