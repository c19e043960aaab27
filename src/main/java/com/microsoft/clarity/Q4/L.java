/*
 * Wraps the routine days and times picker layout. c inflates it detached, and the constructor
 * finds the day group, the two time pickers with their titles and the buttons once. The toolbar
 * included under picker_toolbar is wrapped in its own binding, reached through o.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewbinding.ViewBinding;

import com.microsoft.clarity.databinding.ToolbarPickerBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_routines_days_and_times_picker.xml, written by hand (the build has no
// binding generator). f holds the seven day chips, Monday first.
public final class L implements ViewBinding {
    private final LinearLayout root;
    /**
     * f is typed ViewGroup, so callers reach the chips through its children and must cast each
     * child to use it as more than a View.
     */
    public final ViewGroup f;
    public final TextView g;
    public final TextView i;
    public final View k;
    /**
     * k and l are plain Views, so only View methods reach them without a cast.
     */
    public final View l;
    public final TimePicker m;
    public final TimePicker n;
    public final ToolbarPickerBinding o;

    private L(LinearLayout root) {
        this.root = root;
        f = root.findViewById(R.id.routine_days);
        g = root.findViewById(R.id.routine_arrival_time_title);
        i = root.findViewById(R.id.routine_exit_time_title);
        k = root.findViewById(R.id.routine_days_confirm);
        l = root.findViewById(R.id.routine_see_trips);
        m = root.findViewById(R.id.routine_arrival_time);
        n = root.findViewById(R.id.routine_exit_time);
        // The included toolbar must keep the picker_toolbar id for this bind to find it.
        o = ToolbarPickerBinding.bind(root.findViewById(R.id.picker_toolbar));
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    public static L c(LayoutInflater inflater) {
        // The cast throws if the layout's root is not a LinearLayout.
        return new L((LinearLayout) inflater.inflate(R.layout.activity_routines_days_and_times_picker, null, false));
    }
}
