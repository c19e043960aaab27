/*
 * Binds the trip mode banner, made of a title text and an icon. Here c does the two lookups itself
 * and passes the found views into a constructor that only stores them.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/view_trip_mode_on_background.xml (the "trip mode is on" banner of
// TripModeOnBackgroundView), written by hand (the build has no binding generator).
public final class V1 implements ViewBinding {
    public final LinearLayout e;
    public final TextView f;
    public final ImageView g;

    private V1(LinearLayout e, TextView f, ImageView g) {
        this.e = e;
        this.f = f;
        this.g = g;
    }

    @Override
    public LinearLayout getRoot() {
        return e;
    }

    /**
     * The lookups run after the optional addView, so attach changes only where the view sits, not
     * what is bound. A null parent with attach true throws NullPointerException.
     */
    public static V1 c(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.view_trip_mode_on_background, parent, false);
        if (attach) parent.addView(root);
        return new V1((LinearLayout) root, root.findViewById(R.id.trip_mode_step_title),
                root.findViewById(R.id.trip_mode_step_icon));
    }
}
