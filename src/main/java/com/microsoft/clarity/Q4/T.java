/*
 * Binds the stop editing activity, whose root is a SlidingUpPanelLayout. c inflates the layout
 * with no parent, and the constructor finds each view once by id, wrapping the action_bar subtree
 * in a ToolbarEditBinding.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.microsoft.clarity.databinding.ToolbarEditBinding;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import pe.treep.app.R;

// View binding of res/layout/activity_stop_edit.xml, written by hand (the build has no binding generator).
public final class T implements ViewBinding {
    /**
     * a and t name one and the same root object, so state set through either is seen through the
     * other. getRoot returns a.
     */
    public final SlidingUpPanelLayout a;
    public final ToolbarEditBinding e;
    public final ImageView f;
    public final TextView g;
    public final TextView h;
    public final ImageView i;
    public final FloatingActionButton j;
    public final LinearLayout k;
    public final ProgressBar m;
    public final TextView n;
    public final RecyclerView o;
    public final FloatingActionButton q;
    public final Button r;
    public final ExtendedFloatingActionButton s;
    public final SlidingUpPanelLayout t;

    private T(SlidingUpPanelLayout root) {
        a = root;
        e = ToolbarEditBinding.bind(root.findViewById(R.id.action_bar));
        f = root.findViewById(R.id.stop_edit_add_lines);
        g = root.findViewById(R.id.stop_edit_panel_title_expanded);
        h = root.findViewById(R.id.stop_edit_panel_title);
        i = root.findViewById(R.id.stop_edit_pin);
        j = root.findViewById(R.id.stop_edit_my_location);
        k = root.findViewById(R.id.stop_edit_panel_header);
        m = root.findViewById(R.id.stop_edit_panel_loading);
        n = root.findViewById(R.id.stop_edit_panel_empty);
        o = root.findViewById(R.id.stop_edit_arrivals);
        q = root.findViewById(R.id.stop_edit_reset);
        r = root.findViewById(R.id.stop_edit_send);
        s = root.findViewById(R.id.stop_edit_send_map);
        // Assigning the root again, rather than looking up an id, is what makes t the sliding
        // panel itself and not one of its children.
        t = root;
    }

    @Override
    public SlidingUpPanelLayout getRoot() {
        return a;
    }

    /**
     * The cast requires the layout's root element to be a SlidingUpPanelLayout; any other root
     * throws ClassCastException here.
     */
    public static T c(LayoutInflater inflater) {
        return new T((SlidingUpPanelLayout) inflater.inflate(R.layout.activity_stop_edit, null, false));
    }
}
