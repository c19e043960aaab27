/*
 * Binds the user statistics screen. c inflates it with no parent, and the constructor builds the
 * nested Bar over the action_bar view before finding the remaining views once by id.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_user_profile_statistics.xml, written by hand (the build has no binding generator).
public final class a0 implements ViewBinding {
    private final LinearLayout a;
    public final Bar e;
    /** The "know more" section. */
    public final LinearLayout f;
    /** Share button. */
    public final View g;
    public final TextView i;
    public final TextView k;
    public final TextView l;
    public final TextView p;
    public final ProgressBar q;
    public final RecyclerView r;
    public final TextView s;
    public final TextView t;
    public final TextView u;

    /** The top bar: toolbar (e), back (f), its options button (g) and title (h). */
    public static final class Bar {
        public final Toolbar e;
        public final ImageView f;
        public final ImageView g;
        public final TextView h;

        /**
         * Bar searches only within the toolbar view, so the back, options and title ids must sit
         * inside action_bar. A root that is not a Toolbar throws ClassCastException.
         */
        Bar(View root) {
            e = (Toolbar) root;
            f = root.findViewById(R.id.button_back);
            g = root.findViewById(R.id.statistics_options_button);
            h = root.findViewById(R.id.text_action_bar);
        }
    }

    private a0(LinearLayout a) {
        this.a = a;
        // If action_bar is missing, findViewById returns null. The cast in Bar still passes on
        // null, but Bar's first lookup then throws NullPointerException.
        e = new Bar(a.findViewById(R.id.action_bar));
        f = a.findViewById(R.id.statistics_know_more_section);
        g = a.findViewById(R.id.statistics_share);
        i = a.findViewById(R.id.statistics_co2);
        k = a.findViewById(R.id.statistics_transit_km);
        l = a.findViewById(R.id.statistics_walk_km);
        p = a.findViewById(R.id.statistics_money);
        q = a.findViewById(R.id.statistics_progress);
        r = a.findViewById(R.id.statistics_routes);
        s = a.findViewById(R.id.statistics_minutes);
        t = a.findViewById(R.id.statistics_total_km);
        u = a.findViewById(R.id.statistics_trees);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    /**
     * Throws ClassCastException if the layout's root is not a LinearLayout.
     */
    public static a0 c(LayoutInflater inflater) {
        return new a0((LinearLayout) inflater.inflate(R.layout.activity_user_profile_statistics, null, false));
    }
}
