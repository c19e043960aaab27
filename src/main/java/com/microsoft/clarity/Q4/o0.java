/*
 * Inflates the place options dialog layout and keeps its root together with the options list e and
 * the title f. The caller puts getRoot() into a dialog and then fills both views.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/dialog_place_options.xml, written by hand (the build has no binding generator).
public final class o0 implements ViewBinding {
    private final LinearLayout a;
    public final RecyclerView e;
    public final TextView f;

    private o0(LinearLayout a) {
        this.a = a;
        e = a.findViewById(R.id.place_options_list);
        f = a.findViewById(R.id.place_options_title);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    /**
     * Passing null as the parent leaves the root unattached, so the caller must add it to a window
     * itself. The cast fails if the layout's root is not a LinearLayout.
     */
    public static o0 c(LayoutInflater inflater) {
        return new o0((LinearLayout) inflater.inflate(R.layout.dialog_place_options, null, false));
    }
}
