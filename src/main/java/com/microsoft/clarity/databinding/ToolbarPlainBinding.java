package com.microsoft.clarity.databinding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

// View binding of res/layout/toolbar_plain.xml (the toolbar included by activity_route_frequencies and
// activity_stop_times; the screens read it as binding.k / binding.l), written by hand.
public final class ToolbarPlainBinding implements ViewBinding {
    public final Toolbar e;

    private ToolbarPlainBinding(Toolbar root) {
        e = root;
    }

    @Override
    public Toolbar getRoot() {
        return e;
    }

    public static ToolbarPlainBinding bind(View included) {
        return new ToolbarPlainBinding((Toolbar) included);
    }
}
