/*
 * Binds the stop details fragment layout. c inflates it against the fragment's container and
 * optionally attaches it, and the private constructor then finds each view once by id, wrapping
 * the arrivals header in its own Header holder.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.fenrevo.fenrevo.views.FeedbackButtonView;
import com.fenrevo.fenrevo.views.StopDetailsViewPager;
import com.fenrevo.fenrevo.views.StopSecuritySurveyView;
import com.google.android.material.tabs.TabLayout;

import pe.treep.app.R;

// View binding of res/layout/fragment_stop_details.xml, written by hand (the build has no binding generator).
// The fragment's loading helper reads the arrivals progress bar as progressBar.
public final class R0 implements ViewBinding {
    public final CoordinatorLayout a;
    public final LinearLayout f;
    public final LinearLayout g;
    public final FrameLayout h;
    public final RecyclerView l;
    public final ImageView m;
    public final FeedbackButtonView n;
    public final StopSecuritySurveyView o;
    public final StopDetailsViewPager q;
    public final TabLayout s;
    public final Header u;
    public final TextView v;
    public final LinearLayout w;
    public final TextView x;
    public final ProgressBar progressBar;

    /** The arrivals header (title and refresh button). */
    public static final class Header {
        public final LinearLayout a;
        public final TextView w;

        /**
         * Header searches only inside the arrivals_header subtree, so w resolves to the title
         * within that header even if a view elsewhere shared the id.
         */
        private Header(LinearLayout root) {
            a = root;
            w = root.findViewById(R.id.arrivals_header_title);
        }
    }

    private R0(CoordinatorLayout root) {
        a = root;
        f = root.findViewById(R.id.arrival_info_banner);
        g = root.findViewById(R.id.stop_details_body);
        h = root.findViewById(R.id.stop_details_container);
        l = root.findViewById(R.id.recyclerview_stopsArrivals);
        m = root.findViewById(R.id.stop_refresh);
        n = root.findViewById(R.id.stop_report_button);
        o = root.findViewById(R.id.stop_security_survey);
        q = root.findViewById(R.id.stop_pictures_pager);
        s = root.findViewById(R.id.stop_pictures_tabs);
        // If arrivals_header is absent, findViewById returns null and Header's constructor throws
        // NullPointerException when it searches it. That id is therefore required, unlike the
        // plain lookups, which just yield null.
        u = new Header(root.findViewById(R.id.arrivals_header));
        v = root.findViewById(R.id.arrival_info_watch);
        w = root.findViewById(R.id.weekend_banner);
        x = root.findViewById(R.id.weekend_banner_more);
        progressBar = root.findViewById(R.id.arrivals_progress);
    }

    @Override
    public CoordinatorLayout getRoot() {
        return a;
    }

    /**
     * Passes the parent only to compute LayoutParams and always passes false, then adds the view
     * itself when attach is true. Attach with a null parent throws NullPointerException, and a
     * root that is not a CoordinatorLayout fails the cast.
     */
    public static R0 c(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.fragment_stop_details, parent, false);
        if (attach) parent.addView(root);
        return new R0((CoordinatorLayout) root);
    }
}
