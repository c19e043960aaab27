/*
 * Looks up every view of the routines setup screen once, right after inflation, and keeps each in
 * a public final field so callers reach views without repeated findViewById searches. The static
 * factory c inflates the layout with no parent and hands the FrameLayout root to the private
 * constructor, which searches the whole tree by id. The action_bar subtree is bound separately
 * through ToolbarProfileBinding.bind. Fields are fixed after construction, so a view swapped into
 * the tree later is not reflected here.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.microsoft.clarity.databinding.ToolbarProfileBinding;


// View binding of res/layout/activity_routines_setup.xml, written by hand (the build has no binding generator):
// the wizard's intro pager (K: J pager, L main button, M cancel), the summary (S) with its four collapsible
// sections (m, s, D, H, opened by n, o, p, q, arrows i, h, j, k) and the progress overlay (I).
public final class M implements ViewBinding {
    /**
     * The inflated root is both the tree every lookup below searches and the view getRoot hands
     * back for the caller to place on screen.
     */
    private final FrameLayout root;
    public final RecyclerView C;
    public final LinearLayout D;
    public final TextView E;
    public final TextView F;
    public final CompoundButton G;
    public final LinearLayout H;
    public final View I;
    public final ViewPager2 J;
    public final View K;
    public final TextView L;
    public final View M;
    public final ImageView N;
    public final ImageView O;
    public final TextView P;
    public final View Q;
    public final CompoundButton R;
    public final View S;
    public final ToolbarProfileBinding T;
    public final ImageView e;
    public final ImageView f;
    public final TextView g;
    public final ImageView h;
    public final ImageView i;
    public final ImageView j;
    public final ImageView k;
    public final View l;
    public final LinearLayout m;
    public final View n;
    public final View o;
    public final View p;
    public final View q;
    public final RecyclerView r;
    public final LinearLayout s;
    public final View t;
    public final View u;
    public final View v;
    public final View w;
    public final View x;
    public final TextView y;

    /**
     * Each lookup uses the generic findViewById, so the found view is cast to the field's declared
     * type at assignment. If the layout gives an id a different widget class, construction fails
     * with ClassCastException. A missing id leaves the field null rather than failing here.
     */
    private M(FrameLayout root) {
        this.root = root;
        C = root.findViewById(pe.treep.app.R.id.routine_return_trips);
        D = root.findViewById(pe.treep.app.R.id.routine_return);
        E = root.findViewById(pe.treep.app.R.id.routine_days);
        F = root.findViewById(pe.treep.app.R.id.routine_times);
        G = root.findViewById(pe.treep.app.R.id.routine_notifications_switch);
        H = root.findViewById(pe.treep.app.R.id.routine_schedule);
        I = root.findViewById(pe.treep.app.R.id.routines_progress);
        J = root.findViewById(pe.treep.app.R.id.routines_pager);
        K = root.findViewById(pe.treep.app.R.id.routines_wizard);
        L = root.findViewById(pe.treep.app.R.id.routines_primary_button);
        M = root.findViewById(pe.treep.app.R.id.routines_cancel_button);
        N = root.findViewById(pe.treep.app.R.id.routine_start_icon);
        O = root.findViewById(pe.treep.app.R.id.routine_start_color);
        P = root.findViewById(pe.treep.app.R.id.routine_start_name);
        Q = root.findViewById(pe.treep.app.R.id.routine_background_tracking);
        R = root.findViewById(pe.treep.app.R.id.routine_trip_mode_switch);
        S = root.findViewById(pe.treep.app.R.id.routines_summary);
        // The action_bar subtree gets its own binding object from ToolbarProfileBinding, so its
        // inner views are reached through T rather than through fields of this class.
        T = ToolbarProfileBinding.bind(root.findViewById(pe.treep.app.R.id.action_bar));
        e = root.findViewById(pe.treep.app.R.id.routine_arrival_icon);
        f = root.findViewById(pe.treep.app.R.id.routine_arrival_color);
        g = root.findViewById(pe.treep.app.R.id.routine_arrival_name);
        h = root.findViewById(pe.treep.app.R.id.routine_departure_arrow);
        i = root.findViewById(pe.treep.app.R.id.routine_places_arrow);
        j = root.findViewById(pe.treep.app.R.id.routine_return_arrow);
        k = root.findViewById(pe.treep.app.R.id.routine_schedule_arrow);
        l = root.findViewById(pe.treep.app.R.id.routine_background_tracking_help);
        m = root.findViewById(pe.treep.app.R.id.routine_places);
        n = root.findViewById(pe.treep.app.R.id.routine_places_header);
        o = root.findViewById(pe.treep.app.R.id.routine_departure_header);
        p = root.findViewById(pe.treep.app.R.id.routine_return_header);
        q = root.findViewById(pe.treep.app.R.id.routine_schedule_header);
        r = root.findViewById(pe.treep.app.R.id.routine_departure_trips);
        s = root.findViewById(pe.treep.app.R.id.routine_departure);
        t = root.findViewById(pe.treep.app.R.id.routine_arrival_point);
        u = root.findViewById(pe.treep.app.R.id.routine_departure_add);
        v = root.findViewById(pe.treep.app.R.id.routine_schedule_edit);
        w = root.findViewById(pe.treep.app.R.id.routine_return_add);
        x = root.findViewById(pe.treep.app.R.id.routine_start_point);
        y = root.findViewById(pe.treep.app.R.id.routine_save_button);
    }

    /**
     * Returns the same root passed to the constructor on every call.
     */
    @Override
    public FrameLayout getRoot() {
        return root;
    }

    /**
     * Inflates with a null parent and attachToRoot false, so the root's layout_ attributes are not
     * turned into LayoutParams until the caller adds the view to a parent. The cast throws
     * ClassCastException if the layout's root is not a FrameLayout.
     */
    public static M c(LayoutInflater inflater) {
        return new M((FrameLayout) inflater.inflate(pe.treep.app.R.layout.activity_routines_setup, null, false));
    }
}
