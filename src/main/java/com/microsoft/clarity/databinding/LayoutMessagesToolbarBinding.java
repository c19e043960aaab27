package com.microsoft.clarity.databinding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

// View binding of res/layout/layout_messages_toolbar.xml (included by messages as toolbarLayout),
// written by hand (the build has no binding generator).
public final class LayoutMessagesToolbarBinding implements ViewBinding {
    public final Toolbar toolbar;

    private LayoutMessagesToolbarBinding(Toolbar root) {
        toolbar = root;
    }

    @Override
    public Toolbar getRoot() {
        return toolbar;
    }

    public static LayoutMessagesToolbarBinding bind(View included) {
        return new LayoutMessagesToolbarBinding((Toolbar) included);
    }
}
