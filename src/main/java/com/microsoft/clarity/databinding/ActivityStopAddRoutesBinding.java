/*
 * Inflates the stop-add-routes screen and looks up each view once, in the constructor, so callers
 * read them as final fields. The included search toolbar gets its own binding, built from the view
 * under route_search_toolbar.
 */
package com.microsoft.clarity.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_stop_add_routes.xml, written by hand (the build has no binding generator).
public final class ActivityStopAddRoutesBinding implements ViewBinding {
    private final LinearLayout root;
    public final LayoutRouteSearchToolbarBinding toolbarLayout;
    public final RecyclerView recyclerView;
    public final ProgressBar loadingView;
    public final ProgressBar progressView;
    public final Button acceptButton;

    private ActivityStopAddRoutesBinding(LinearLayout root) {
        this.root = root;
        // LayoutRouteSearchToolbarBinding.bind casts this view to Toolbar, so route_search_toolbar
        // must name a Toolbar in the layout, or a ClassCastException is thrown here.
        toolbarLayout = LayoutRouteSearchToolbarBinding.bind(root.findViewById(R.id.route_search_toolbar));
        recyclerView = root.findViewById(R.id.stop_add_routes_list);
        loadingView = root.findViewById(R.id.stop_add_routes_loading);
        progressView = root.findViewById(R.id.favPlacesProgressView);
        acceptButton = root.findViewById(R.id.stop_add_routes_accept);
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    public static ActivityStopAddRoutesBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the layout's root comes back unattached and
        // the caller must attach it. The cast needs that root to be a LinearLayout.
        return new ActivityStopAddRoutesBinding(
                (LinearLayout) inflater.inflate(R.layout.activity_stop_add_routes, null, false));
    }
}
