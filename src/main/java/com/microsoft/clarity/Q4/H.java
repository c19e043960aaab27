/*
 * Wraps the route details layout: c inflates it detached, and the constructor finds the tab bar
 * and pager and binds the toolbar included under action_bar through its own binding.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.microsoft.clarity.databinding.ToolbarRouteDetailsBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_route_details.xml, written by hand (the build has no binding generator).
public final class H implements ViewBinding {
    public final LinearLayout a;
    public final ToolbarRouteDetailsBinding e;
    public final TabLayout h;
    public final ViewPager i;

    private H(LinearLayout root) {
        a = root;
        // bind is given the view with id action_bar, so the included toolbar must keep that id.
        e = ToolbarRouteDetailsBinding.bind(root.findViewById(R.id.action_bar));
        h = root.findViewById(R.id.route_details_tabs);
        i = root.findViewById(R.id.route_details_pager);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static H c(LayoutInflater inflater) {
        // The cast throws if the layout's root is not a LinearLayout.
        return new H((LinearLayout) inflater.inflate(R.layout.activity_route_details, null, false));
    }
}
