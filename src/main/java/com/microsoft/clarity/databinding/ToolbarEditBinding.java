package com.microsoft.clarity.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/toolbar_edit.xml (the toolbar included by activity_path_edit and
// activity_stop_edit; the screens read it as binding.e), written by hand (the build has no binding generator).
public final class ToolbarEditBinding implements ViewBinding {
    public final Toolbar e;
    public final ImageView f;
    public final ImageView g;
    public final TextView h;

    private ToolbarEditBinding(Toolbar root) {
        e = root;
        f = root.findViewById(R.id.button_back);
        g = root.findViewById(R.id.toolbar_icon);
        h = root.findViewById(R.id.text_action_bar);
    }

    @Override
    public Toolbar getRoot() {
        return e;
    }

    public static ToolbarEditBinding bind(View included) {
        return new ToolbarEditBinding((Toolbar) included);
    }
}
