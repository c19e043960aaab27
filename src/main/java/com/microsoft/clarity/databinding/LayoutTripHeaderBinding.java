/*
 * Wraps a trip header that is already inflated. It finds the trip-mode view, the search-views
 * container, the back icon and the origin and destination texts once each, and keeps them as final
 * fields.
 */
package com.microsoft.clarity.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.fenrevo.fenrevo.views.TripModeOnBackgroundView;

import pe.treep.app.R;

// View binding of res/layout/layout_trip_header.xml (header of the itinerary screen), written by hand
// (the build has no binding generator).
public final class LayoutTripHeaderBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TripModeOnBackgroundView m;
    public final LinearLayout searchViews;
    public final ImageView back;
    public final TextView origin;
    public final TextView destination;

    /**
     * Each lookup searches the whole subtree under root. An id missing from the layout leaves its
     * field null instead of failing here.
     */
    private LayoutTripHeaderBinding(LinearLayout root) {
        rootView = root;
        m = root.findViewById(R.id.trip_mode_view);
        searchViews = root.findViewById(R.id.search_views);
        back = root.findViewById(R.id.search_back);
        origin = root.findViewById(R.id.search_origin);
        destination = root.findViewById(R.id.search_destination);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static LayoutTripHeaderBinding bind(View view) {
        // The view must be the header's LinearLayout root, or the cast throws ClassCastException.
        return new LayoutTripHeaderBinding((LinearLayout) view);
    }
}
