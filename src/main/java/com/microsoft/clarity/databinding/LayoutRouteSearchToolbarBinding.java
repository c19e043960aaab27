package com.microsoft.clarity.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/layout_route_search_toolbar.xml (included by activity_stop_add_routes and
// activity_routes; the screens read it as toolbarLayout), written by hand (the build has no binding generator).
public final class LayoutRouteSearchToolbarBinding implements ViewBinding {
    public final Toolbar toolbar;
    public final ImageView backButton;
    public final ImageView searchIcon;
    public final EditText searchInput;
    public final ImageView clearButton;

    private LayoutRouteSearchToolbarBinding(Toolbar root) {
        toolbar = root;
        backButton = root.findViewById(R.id.button_back);
        searchIcon = root.findViewById(R.id.route_search_icon);
        searchInput = root.findViewById(R.id.route_search_input);
        clearButton = root.findViewById(R.id.route_search_clear);
    }

    @Override
    public Toolbar getRoot() {
        return toolbar;
    }

    public static LayoutRouteSearchToolbarBinding bind(View included) {
        return new LayoutRouteSearchToolbarBinding((Toolbar) included);
    }
}
