/*
 * Wraps the routine trips picker layout. c inflates it detached, and the constructor finds the
 * panel, the empty state, the list and the buttons once. The toolbar included under picker_toolbar
 * is wrapped in its own binding, reached through o.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.microsoft.clarity.databinding.ToolbarPickerBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_routines_trips_picker.xml, written by hand (the build has no binding generator).
public final class K implements ViewBinding {
    private final LinearLayout root;
    /**
     * Every control except the list is typed View, so callers reach only View methods, such as
     * visibility and click listeners, without a cast.
     */
    public final View e;
    public final View f;
    public final View h;
    public final View i;
    public final RecyclerView k;
    public final View l;
    public final View m;
    public final View n;
    public final ToolbarPickerBinding o;

    private K(LinearLayout root) {
        this.root = root;
        e = root.findViewById(R.id.routine_trips_panel);
        f = root.findViewById(R.id.routine_trips_empty_back);
        h = root.findViewById(R.id.routine_trips_buttons);
        i = root.findViewById(R.id.routine_trips_empty);
        k = root.findViewById(R.id.routine_trips_list);
        l = root.findViewById(R.id.routine_trips_confirm);
        m = root.findViewById(R.id.routine_trips_skip);
        n = root.findViewById(R.id.routine_trips_cancel);
        // The id is the same picker_toolbar that L binds, so both layouts must include the toolbar
        // under it.
        o = ToolbarPickerBinding.bind(root.findViewById(R.id.picker_toolbar));
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    public static K c(LayoutInflater inflater) {
        // The cast throws if the layout's root is not a LinearLayout.
        return new K((LinearLayout) inflater.inflate(R.layout.activity_routines_trips_picker, null, false));
    }
}
