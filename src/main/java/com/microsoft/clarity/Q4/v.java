/*
 * Inflates the second step of the data-collection opt-in and passes its cancel and confirm buttons
 * to the constructor, which only stores them.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_data_collection_opt_in_step2.xml, written by hand (the build
// has no binding generator).
public final class v implements ViewBinding {
    public final LinearLayout a;
    /**
     * f is the cancel button and i the confirm button, as matched by id in c.
     */
    public final Button f;
    public final Button i;

    private v(LinearLayout a, Button f, Button i) {
        this.a = a;
        this.f = f;
        this.i = i;
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static v c(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.activity_data_collection_opt_in_step2, null, false);
        // The arguments follow the constructor's order: cancel first, then confirm. Swapping them
        // compiles, because both are Buttons, but it would swap the actions.
        return new v((LinearLayout) root, root.findViewById(R.id.data_collection_step2_cancel_button),
                root.findViewById(R.id.data_collection_step2_confirm_button));
    }
}
