/*
 * Binds one ride row of an itinerary. c inflates the layout for a parent and adds it when attach
 * is true. The constructor then finds each view once by id and stores it in a public final field
 * for the row's code to fill.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.facebook.drawee.view.SimpleDraweeView;

import pe.treep.app.R;

// View binding of res/layout/view_trip.xml (one ride of an itinerary in TripView), written by hand
// (the build has no binding generator).
public final class X1 implements ViewBinding {
    private final LinearLayout root;
    public final TextView A;
    public final TextView B;
    public final ImageView C;
    /**
     * This is a Fresco SimpleDraweeView, so Fresco must be initialized before this layout
     * inflates, or inflation fails.
     */
    public final SimpleDraweeView D;
    public final LinearLayout E;
    public final TextView e;
    public final LinearLayout F;
    public final ImageView f;
    public final TextView G;
    public final TextView g;
    public final ImageView h;
    public final ImageView m;
    public final LinearLayout n;
    public final LinearLayout o;
    public final LinearLayout p;
    public final ImageView q;
    public final TextView r;
    public final RecyclerView w;
    public final TextView x;
    public final TextView y;
    public final ConstraintLayout z;

    /**
     * Taking a plain View and casting it here moves the root type check into the constructor. A
     * root that is not a LinearLayout throws ClassCastException only after any addView in c has
     * already run.
     */
    private X1(View root) {
        this.root = (LinearLayout) root;
        A = root.findViewById(R.id.trip_headsign);
        B = root.findViewById(R.id.trip_route_name);
        C = root.findViewById(R.id.trip_affected);
        D = root.findViewById(R.id.trip_transport_icon);
        E = root.findViewById(R.id.trip_priority_row);
        e = root.findViewById(R.id.trip_to_name);
        F = root.findViewById(R.id.trip_walk_row);
        f = root.findViewById(R.id.trip_to_marker);
        G = root.findViewById(R.id.trip_walk_text);
        g = root.findViewById(R.id.trip_from_name);
        h = root.findViewById(R.id.trip_from_marker);
        m = root.findViewById(R.id.trip_priority_icon);
        n = root.findViewById(R.id.trip_details);
        o = root.findViewById(R.id.trip_realtime_row);
        p = root.findViewById(R.id.trip_see_stops);
        q = root.findViewById(R.id.trip_see_stops_arrow);
        r = root.findViewById(R.id.trip_see_stops_title);
        w = root.findViewById(R.id.trip_stops_list);
        x = root.findViewById(R.id.trip_realtime_text);
        y = root.findViewById(R.id.trip_start_time);
        z = root.findViewById(R.id.trip_cont);
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Inflating with attachToRoot false and then calling addView keeps the returned root as the
     * row itself, since inflating with true would return the parent instead. Attach true needs a
     * non-null parent.
     */
    public static X1 c(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.view_trip, parent, false);
        if (attach) parent.addView(root);
        return new X1(root);
    }
}
