/*
 * Inflates the data-collection opt-in screen and hands its two buttons to the constructor. All
 * lookups therefore happen in c, and the constructor only stores its arguments.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_data_collection_opt_in.xml, written by hand (the build has no
// binding generator).
public final class u implements ViewBinding {
    public final LinearLayout a;
    /**
     * h is the opt-out button and i the opt-in one, as matched by id in c. Their order in the name
     * is not their order on screen.
     */
    public final Button h;
    public final Button i;

    private u(LinearLayout a, Button h, Button i) {
        this.a = a;
        this.h = h;
        this.i = i;
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static u c(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_data_collection_opt_in, null, false);
        // The arguments must follow the constructor's order: opt-out, then opt-in. Both are
        // Buttons, so swapping them would still compile but bind the wrong action.
        return new u((LinearLayout) root, root.findViewById(R.id.data_collection_opt_out_button),
                root.findViewById(R.id.data_collection_opt_in_button));
    }
}
