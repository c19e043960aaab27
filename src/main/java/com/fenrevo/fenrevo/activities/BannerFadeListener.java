package com.fenrevo.fenrevo.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Ends the fade-out of the active-users banner. When the occupancy level is to be shown next
 * (visible), the city's average occupancy is loaded into the same banner; otherwise the banner
 * goes away.
 */
public class BannerFadeListener extends AnimatorListenerAdapter {
    private final MapsActivity activity;
    private final boolean visible;

    public BannerFadeListener(MapsActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        MapsActivity.getBottomBar(activity).animate().setListener(null);
        if (visible) {
            activity.loadCityData();
        } else {
            MapsActivity.getBottomBar(activity).setVisibility(View.GONE);
        }
    }
}
