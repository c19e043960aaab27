package com.microsoft.clarity.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/toolbar_stop_details.xml (the toolbar included by activity_stop_details; the
// screen reads it as binding.e and finds button_back, action_bar and favorite by id), written by hand.
public final class ToolbarStopDetailsBinding implements ViewBinding {
    public final Toolbar e;
    public final ImageView h;
    public final ImageView k;
    public final TextView l;

    private ToolbarStopDetailsBinding(Toolbar root) {
        e = root;
        h = root.findViewById(R.id.toolbar_options_button);
        k = root.findViewById(R.id.toolbar_trip_button);
        l = root.findViewById(R.id.text_action_bar);
    }

    @Override
    public Toolbar getRoot() {
        return e;
    }

    public static ToolbarStopDetailsBinding bind(View included) {
        return new ToolbarStopDetailsBinding((Toolbar) included);
    }
}
