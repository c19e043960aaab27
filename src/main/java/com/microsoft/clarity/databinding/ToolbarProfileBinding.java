package com.microsoft.clarity.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/toolbar_profile.xml (the toolbar included by activity_complete_profile and
// activity_user_details; the screens read it as binding.e), written by hand (the build has no binding generator).
public final class ToolbarProfileBinding implements ViewBinding {
    public final Toolbar e;
    public final ImageView f;
    public final ImageView g;
    public final ImageView h;
    public final TextView i;

    private ToolbarProfileBinding(Toolbar root) {
        e = root;
        f = root.findViewById(R.id.button_back);
        g = root.findViewById(R.id.toolbar_options_button);
        h = root.findViewById(R.id.toolbar_help_button);
        i = root.findViewById(R.id.text_action_bar);
    }

    @Override
    public Toolbar getRoot() {
        return e;
    }

    public static ToolbarProfileBinding bind(View included) {
        return new ToolbarProfileBinding((Toolbar) included);
    }
}
