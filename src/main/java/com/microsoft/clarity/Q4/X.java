/*
 * Binds the terms of service screen. c inflates the layout with no parent, looks up five views by
 * id and passes them with the root to the private constructor, which only stores them.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_tos.xml, written by hand (the build has no binding generator).
public final class X implements ViewBinding {
    public final LinearLayout a;
    public final Button e;
    public final TextView f;
    public final ProgressBar i;
    public final TextView k;
    public final TextView m;

    private X(LinearLayout a, Button e, TextView f, ProgressBar i, TextView k, TextView m) {
        this.a = a;
        this.e = e;
        this.f = f;
        this.i = i;
        this.k = k;
        this.m = m;
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    /**
     * The argument order must match the constructor's parameters. f, k and m are all TextViews, so
     * swapping any two of them would still compile but bind the wrong views.
     */
    public static X c(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_tos, null, false);
        return new X((LinearLayout) root, root.findViewById(R.id.tos_accept_button),
                root.findViewById(R.id.tos_loading_text), root.findViewById(R.id.tos_progress),
                root.findViewById(R.id.welcome_title), root.findViewById(R.id.tos_text));
    }
}
