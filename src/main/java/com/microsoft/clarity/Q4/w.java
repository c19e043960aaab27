/*
 * Inflates the arrival alarm screen and resolves its cancel button, two Lottie animations and
 * message text. The caller can then play the alarm or cancel animation and set the message.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;

import pe.treep.app.R;

// View binding of res/layout/activity_geofence.xml (the arrival alarm screen), written by hand (the
// build has no binding generator).
public final class w implements ViewBinding {
    private final LinearLayout root;
    public final Button e;
    /**
     * f plays the alarm animation and h the cancel animation. They are separate views, so the
     * caller chooses which one is visible or playing.
     */
    public final LottieAnimationView f;
    public final LottieAnimationView h;
    public final TextView i;

    /**
     * Takes a plain View and casts it here rather than in c. A layout whose root is not a
     * LinearLayout fails at this cast.
     */
    private w(View root) {
        this.root = (LinearLayout) root;
        e = root.findViewById(R.id.geofence_cancel_button);
        f = root.findViewById(R.id.geofence_alarm_animation);
        h = root.findViewById(R.id.geofence_cancel_animation);
        i = root.findViewById(R.id.geofence_message);
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Inflated without a parent, so the caller attaches the root, for example with setContentView.
     */
    public static w c(LayoutInflater inflater) {
        return new w(inflater.inflate(R.layout.activity_geofence, null, false));
    }
}
