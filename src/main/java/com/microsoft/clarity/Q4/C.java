/*
 * Wraps the path editing layout. c inflates it detached, and the constructor finds the editing
 * buttons, markers and panels once. The toolbar included under action_bar is wrapped in its own
 * binding, reached through e.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.microsoft.clarity.databinding.ToolbarEditBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_path_edit.xml, written by hand (the build has no binding generator).
public final class C implements ViewBinding {
    public final FrameLayout a;
    public final ToolbarEditBinding e;
    public final FloatingActionButton f;
    public final ImageView g;
    public final ImageView h;
    public final ImageView i;
    public final LinearLayout j;
    public final ImageView k;
    public final View l;
    public final LinearLayout n;
    public final ImageView o;
    public final Button q;
    public final Button r;

    private C(FrameLayout root) {
        a = root;
        // bind receives the view with id action_bar, so the included toolbar must keep that id or
        // it gets null.
        e = ToolbarEditBinding.bind(root.findViewById(R.id.action_bar));
        f = root.findViewById(R.id.path_edit_add_point);
        g = root.findViewById(R.id.path_edit_previous);
        h = root.findViewById(R.id.path_edit_confirm);
        i = root.findViewById(R.id.path_edit_delete);
        j = root.findViewById(R.id.path_edit_point_controls);
        k = root.findViewById(R.id.path_edit_point_target);
        // l is kept as a plain View, so callers reach only View methods, such as visibility,
        // without a cast.
        l = root.findViewById(R.id.path_edit_line_bar);
        n = root.findViewById(R.id.path_edit_nav_buttons);
        o = root.findViewById(R.id.path_edit_next);
        q = root.findViewById(R.id.path_edit_cancel);
        r = root.findViewById(R.id.path_edit_save);
    }

    @Override
    public FrameLayout getRoot() {
        return a;
    }

    public static C c(LayoutInflater inflater) {
        // The cast throws if the layout's root is not a FrameLayout.
        return new C((FrameLayout) inflater.inflate(R.layout.activity_path_edit, null, false));
    }
}
