/*
 * Inflates the login layout and keeps its FrameLayout root and the loading view, found once by id,
 * as fields for callers.
 */
package com.microsoft.clarity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/login.xml, written by hand (the build has no binding generator).
public final class LoginBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final View loadingView;

    private LoginBinding(FrameLayout rootView) {
        this.rootView = rootView;
        loadingView = rootView.findViewById(R.id.login_loading);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static LoginBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the inflated root comes back unattached, so
        // the caller must attach it itself.
        return new LoginBinding((FrameLayout) inflater.inflate(R.layout.login, null, false));
    }
}
