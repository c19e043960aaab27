/*
 * Inflates the routine-trip exit dialog and resolves its title, description and two answers so the
 * caller can set texts and react to yes or no.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/dialog_routine_trip_option.xml, written by hand (the build has no binding generator).
public final class u0 implements ViewBinding {
    private final LinearLayout root;
    /**
     * f is the "no" answer and g the "yes" answer. Both are TextViews, so the caller makes them
     * clickable and does not expect Buttons.
     */
    public final TextView f;
    public final TextView g;
    /**
     * h holds the description and i the title, in that order, which is the reverse of their order
     * on screen.
     */
    public final TextView h;
    public final TextView i;

    private u0(LinearLayout root) {
        this.root = root;
        f = root.findViewById(R.id.routine_exit_no);
        g = root.findViewById(R.id.routine_exit_yes);
        h = root.findViewById(R.id.routine_exit_description);
        i = root.findViewById(R.id.routine_exit_title);
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * The layout root must be a LinearLayout for this cast to succeed. No parent is given, so the
     * caller attaches the root.
     */
    public static u0 c(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.dialog_routine_trip_option, null, false);
        return new u0((LinearLayout) root);
    }
}
