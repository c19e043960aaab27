package com.microsoft.clarity.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/layout_search_header.xml (included by activity_countries as layoutSearchHeader
// and by activity_cities as binding.e, whose screen reads the field as g and the clear button as h),
// written by hand (the build has no binding generator).
public final class LayoutSearchHeaderBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final TextView title;
    public final EditText searchView;
    public final ImageView clearButton;
    public final EditText g;
    public final ImageView h;

    private LayoutSearchHeaderBinding(LinearLayout root) {
        rootView = root;
        toolbar = root.findViewById(R.id.cities_action_bar);
        title = root.findViewById(R.id.title);
        searchView = root.findViewById(R.id.search_view);
        clearButton = root.findViewById(R.id.clear_button);
        g = searchView;
        h = clearButton;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static LayoutSearchHeaderBinding bind(View included) {
        return new LayoutSearchHeaderBinding((LinearLayout) included);
    }
}
