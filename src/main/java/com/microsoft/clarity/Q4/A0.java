/*
 * Wraps the discard-changes dialog layout: c inflates it with no parent, and the constructor finds
 * its two buttons once for the caller to wire.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/dialog_discard_changes.xml, written by hand (the build has no binding generator).
public final class A0 implements ViewBinding {
    public final LinearLayout a;
    public final Button e;
    public final Button f;

    private A0(LinearLayout root) {
        a = root;
        e = root.findViewById(R.id.discard_keep_editing);
        f = root.findViewById(R.id.discard_leave);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static A0 c(LayoutInflater inflater) {
        // The cast throws if the layout's root is not a LinearLayout.
        return new A0((LinearLayout) inflater.inflate(R.layout.dialog_discard_changes, null, false));
    }
}
