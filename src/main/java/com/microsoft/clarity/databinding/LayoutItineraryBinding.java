/*
 * Wraps an itinerary view that is already inflated and looks up its summary, the container for the
 * transit legs and the last-walk text, once each, as final fields.
 */
package com.microsoft.clarity.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/layout_itinerary.xml (the itinerary of a result), written by hand (the
// build has no binding generator).
public final class LayoutItineraryBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView summary;
    public final LinearLayout publicTransitLegsLy;
    public final TextView lastWalk;

    private LayoutItineraryBinding(LinearLayout root) {
        rootView = root;
        summary = root.findViewById(R.id.itinerary_summary);
        publicTransitLegsLy = root.findViewById(R.id.public_transit_legs_ly);
        lastWalk = root.findViewById(R.id.itinerary_last_walk);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static LayoutItineraryBinding bind(View view) {
        // Nothing is inflated here. The given view is only cast, so it must be the layout's
        // LinearLayout root, or a ClassCastException is thrown.
        return new LayoutItineraryBinding((LinearLayout) view);
    }
}
