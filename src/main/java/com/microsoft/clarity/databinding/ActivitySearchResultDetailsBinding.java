/*
 * Inflates the itinerary screen and resolves, once by id, its map container, step list, trip-mode
 * bar with stop, share and alarm buttons, a driver card with photo, status, name, call and cancel
 * buttons, the details sheet, data source text and the two floating buttons. The header and
 * itinerary are included layouts, each wrapped in its own binding class through bind. Instances
 * come only from inflate via the private constructor, and the same frame is returned by getRoot.
 */
package com.microsoft.clarity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import pe.treep.app.R;

// View binding of res/layout/activity_search_result_details.xml (the itinerary screen), written by
// hand (the build has no binding generator). The screen's helpers reach some views under short
// names: g the ads pager, f the itinerary, t the header, o the stops button. The start-trip button is
// shown once the route details have loaded.
public final class ActivitySearchResultDetailsBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final LayoutTripHeaderBinding t;
    public final LayoutItineraryBinding f;
    public final ViewPager g;
    public final FloatingActionButton o;
    public final FrameLayout mapContainer;
    public final RecyclerView stepList;
    public final LinearLayout tripModeBar;
    public final Button stopTripButton;
    public final Button shareTripButton;
    public final Button setAlarmButton;
    public final LinearLayout driverCard;
    public final SimpleDraweeView driverPhoto;
    public final TextView driverStatus;
    public final TextView driverName;
    public final Button callDriverButton;
    public final Button cancelTripButton;
    public final ScrollView detailsSheet;
    public final TextView dataSource;
    public final ExtendedFloatingActionButton startTripButton;

    private ActivitySearchResultDetailsBinding(FrameLayout root) {
        rootView = root;
        // These two lookups use the include ids on this root; views inside the header and
        // itinerary are reached through t and f, not from this class.
        t = LayoutTripHeaderBinding.bind(root.findViewById(R.id.trip_header));
        f = LayoutItineraryBinding.bind(root.findViewById(R.id.itinerary));
        g = root.findViewById(R.id.ads_pager);
        o = root.findViewById(R.id.toggle_stops_fab);
        mapContainer = root.findViewById(R.id.map_container);
        stepList = root.findViewById(R.id.step_list);
        tripModeBar = root.findViewById(R.id.trip_mode_bar);
        stopTripButton = root.findViewById(R.id.stop_trip_button);
        shareTripButton = root.findViewById(R.id.share_trip_button);
        setAlarmButton = root.findViewById(R.id.set_alarm_button);
        driverCard = root.findViewById(R.id.driver_card);
        driverPhoto = root.findViewById(R.id.driver_photo);
        driverStatus = root.findViewById(R.id.driver_status);
        driverName = root.findViewById(R.id.driver_name);
        callDriverButton = root.findViewById(R.id.call_driver_button);
        cancelTripButton = root.findViewById(R.id.cancel_trip_button);
        detailsSheet = root.findViewById(R.id.details_sheet);
        dataSource = root.findViewById(R.id.data_source);
        // startTripButton is an ExtendedFloatingActionButton while o is a plain
        // FloatingActionButton, so only the start button supports the extended label and the
        // shrink or extend calls.
        startTripButton = root.findViewById(R.id.start_trip_button);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivitySearchResultDetailsBinding inflate(LayoutInflater inflater) {
        // The layout's root must be a FrameLayout, or this cast throws ClassCastException; the
        // null parent leaves attaching the root to the caller.
        return new ActivitySearchResultDetailsBinding(
                (FrameLayout) inflater.inflate(R.layout.activity_search_result_details, null, false));
    }
}
