/*
 * Inflates the login prompt screen and passes the loading overlay, the login and skip buttons, the
 * welcome title and the terms checkbox and label to the constructor. The activity reads them as
 * fields.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_login_prompt.xml, written by hand (the build has no binding
// generator).
public final class y implements ViewBinding {
    public final FrameLayout a;
    /**
     * h is the loading overlay, a FrameLayout under the loading id, and is separate from the root
     * a.
     */
    public final FrameLayout h;
    public final Button i;
    public final Button j;
    public final TextView l;
    public final CheckBox m;
    public final TextView n;

    /**
     * Parameters are positional. i and j are both Buttons and l and n both TextViews, so a swap in
     * c compiles but binds the wrong view.
     */
    private y(FrameLayout a, FrameLayout h, Button i, Button j, TextView l, CheckBox m, TextView n) {
        this.a = a;
        this.h = h;
        this.i = i;
        this.j = j;
        this.l = l;
        this.m = m;
        this.n = n;
    }

    @Override
    public FrameLayout getRoot() {
        return a;
    }

    public static y c(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_login_prompt, null, false);
        // The lookups must stay in the constructor's order: loading, login, skip, welcome title,
        // terms checkbox, terms label. A missing id leaves that field null.
        return new y((FrameLayout) root, root.findViewById(R.id.login_prompt_loading),
                root.findViewById(R.id.login_prompt_login_button),
                root.findViewById(R.id.login_prompt_skip_button),
                root.findViewById(R.id.login_prompt_welcome_title),
                root.findViewById(R.id.login_prompt_tos_checkbox),
                root.findViewById(R.id.login_prompt_tos_label));
    }
}
