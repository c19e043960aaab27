/*
 * Inflates a generic confirm dialog and resolves its message f, icon g and no and yes buttons h
 * and i. One layout serves any yes-or-no question whose text and icon the caller sets.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/dialog_confirm.xml, written by hand (the build has no binding generator).
public final class z0 implements ViewBinding {
    public final LinearLayout a;
    public final TextView f;
    public final ImageView g;
    /**
     * h is the "no" button and i the "yes" button. Both are Buttons, so a mix-up compiles
     * silently.
     */
    public final Button h;
    public final Button i;

    private z0(LinearLayout root) {
        a = root;
        f = root.findViewById(R.id.confirm_message);
        g = root.findViewById(R.id.confirm_icon);
        h = root.findViewById(R.id.no_button);
        i = root.findViewById(R.id.yes_button);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static z0 c(LayoutInflater inflater) {
        // Inflated without a parent, so the root is attached when it becomes the dialog's content.
        // The cast needs a LinearLayout root.
        return new z0((LinearLayout) inflater.inflate(R.layout.dialog_confirm, null, false));
    }
}
