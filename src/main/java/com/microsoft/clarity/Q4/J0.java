/*
 * Wraps the notification onboarding dialog layout. Unlike the bindings that search in their
 * constructor, c does every lookup itself. It hands the root and the eight views it found to a
 * constructor that only stores them.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/dialog_onboarding_notifications.xml, written by hand (the build has no
// binding generator).
public final class J0 implements ViewBinding {
    public final LinearLayout a;
    public final LinearLayout e;
    public final Button f;
    public final TextView h;
    public final ImageView j;
    public final Button k;
    public final TextView l;
    public final Button m;
    public final TextView n;

    /**
     * The parameter order must match the arguments in c. Several parameters share a type (three
     * Buttons and three TextViews), so a swapped pair still compiles and binds the wrong view.
     */
    private J0(LinearLayout a, LinearLayout e, Button f, TextView h, ImageView j, Button k, TextView l,
               Button m, TextView n) {
        this.a = a;
        this.e = e;
        this.f = f;
        this.h = h;
        this.j = j;
        this.k = k;
        this.l = l;
        this.m = m;
        this.n = n;
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static J0 c(LayoutInflater inflater) {
        // Inflated with no parent; the root is cast to LinearLayout as it is passed on, so another
        // root type throws there.
        View root = inflater.inflate(R.layout.dialog_onboarding_notifications, null, false);
        return new J0((LinearLayout) root, root.findViewById(R.id.onboarding_dialog_notification_buttons),
                root.findViewById(R.id.onboarding_dialog_continue_button),
                root.findViewById(R.id.onboarding_dialog_description),
                root.findViewById(R.id.onboarding_dialog_icon),
                root.findViewById(R.id.onboarding_dialog_enable_button),
                root.findViewById(R.id.onboarding_dialog_title),
                root.findViewById(R.id.onboarding_dialog_not_now_button),
                root.findViewById(R.id.onboarding_dialog_note));
    }
}
