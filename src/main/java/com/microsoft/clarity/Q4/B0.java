package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/dialog_loading.xml, written by hand (the build has no binding generator).
public final class B0 implements ViewBinding {
    public final FrameLayout a;

    private B0(FrameLayout root) {
        a = root;
    }

    @Override
    public FrameLayout getRoot() {
        return a;
    }

    public static B0 c(LayoutInflater inflater) {
        return new B0((FrameLayout) inflater.inflate(R.layout.dialog_loading, null, false));
    }
}
