package com.microsoft.clarity.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.varunest.sparkbutton.SparkButton;

import pe.treep.app.R;

// View binding of res/layout/toolbar_route_details.xml (the toolbar included by activity_route_details; the
// screen reads it as binding.e), written by hand (the build has no binding generator).
public final class ToolbarRouteDetailsBinding implements ViewBinding {
    public final Toolbar e;
    public final ImageView f;
    public final ImageView g;
    public final SparkButton h;
    public final TextView k;

    private ToolbarRouteDetailsBinding(Toolbar root) {
        e = root;
        f = root.findViewById(R.id.button_back);
        g = root.findViewById(R.id.toolbar_options_button);
        h = root.findViewById(R.id.favorite);
        k = root.findViewById(R.id.text_action_bar);
    }

    @Override
    public Toolbar getRoot() {
        return e;
    }

    public static ToolbarRouteDetailsBinding bind(View included) {
        return new ToolbarRouteDetailsBinding((Toolbar) included);
    }
}
