package com.fenrevo.fenrevo.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.microsoft.clarity.d5.l0;

/**
 * Ends the slide of the report details sheet out of the screen: the sheet is hidden and the map
 * gets back its usual padding (the sheet's height was its top padding while it was open).
 */
public class AlertSheetHideListener extends AnimatorListenerAdapter {
    private final MapsActivity activity;

    public AlertSheetHideListener(MapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.alertDetailsSheet.animate().setListener(null);
        activity.alertDetailsSheet.setVisibility(View.GONE);
        if (activity.googleMap != null) {
            activity.googleMap.setPadding(0, activity.mapContainer2.getHeight(), 0,
                    (int) l0.I((float) (activity.bottomPaddingDp * 1.1), activity));
        }
    }
}
