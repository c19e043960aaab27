/*
 * Wraps the places search layout. c inflates it detached, and the constructor finds both lists,
 * the empty-state views and the shortcut rows. Header and MoreResults group the views found inside
 * two sub-views, so lookups for those ids search only that part of the tree.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_places.xml, written by hand (the build has no binding generator).
public final class G implements ViewBinding {
    private final CoordinatorLayout a;
    public final Header e;
    public final View f;
    public final RecyclerView g;
    /**
     * Most fields are typed View, so callers can change visibility or click listeners but need a
     * cast for anything specific to a widget.
     */
    public final View k;
    public final MoreResults l;
    public final View m;
    public final View q;
    public final View r;
    public final View s;
    public final View t;
    public final RecyclerView v;

    /** The search bar: back button (e), clear button (f) and the text (g). */
    public static final class Header {
        public final View e;
        public final ImageView f;
        public final EditText g;

        Header(View root) {
            e = root.findViewById(R.id.places_back_button);
            f = root.findViewById(R.id.places_clear_button);
            g = root.findViewById(R.id.places_search_input);
        }
    }

    /** The row that offers more search sources: its button (e) and the row itself (f). */
    public static final class MoreResults {
        public final View e;
        public final View f;

        /**
         * Lookups run only inside the row passed in.
         */
        MoreResults(View root) {
            e = root.findViewById(R.id.places_more_results_button);
            // f is the row view itself, so callers can hide the whole row while e stays the button
            // inside it.
            f = root;
        }
    }

    private G(CoordinatorLayout a) {
        this.a = a;
        e = new Header(a.findViewById(R.id.places_search_header));
        f = a.findViewById(R.id.places_empty_text);
        g = a.findViewById(R.id.places_favorites);
        // k is the root itself, the same view getRoot returns, only typed as View.
        k = a;
        l = new MoreResults(a.findViewById(R.id.places_more_results));
        m = a.findViewById(R.id.places_my_location);
        q = a.findViewById(R.id.places_empty_image);
        r = a.findViewById(R.id.places_pick_on_map);
        s = a.findViewById(R.id.places_history_menu);
        t = a.findViewById(R.id.places_recent_header);
        v = a.findViewById(R.id.places_results);
    }

    @Override
    public CoordinatorLayout getRoot() {
        return a;
    }

    public static G c(LayoutInflater inflater) {
        // The cast throws if the layout's root is not a CoordinatorLayout.
        return new G((CoordinatorLayout) inflater.inflate(R.layout.activity_places, null, false));
    }
}
