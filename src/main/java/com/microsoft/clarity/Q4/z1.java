/*
 * Inflates one path-selection row with its checkbox, following the inflate-with-parent pattern of
 * list items.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/item_path_select.xml, written by hand (the build has no binding generator).
public final class z1 implements ViewBinding {
    public final LinearLayout a;
    public final CheckBox e;

    private z1(LinearLayout root) {
        a = root;
        e = root.findViewById(R.id.path_select_check);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    /**
     * Passing parent lets the root's layout attributes be read against that parent, even though
     * inflate itself never attaches. With attach true, parent must be non-null, since addView is
     * called on it.
     */
    public static z1 c(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.item_path_select, parent, false);
        // Adding by hand here has the same effect as attachToRoot, but c still returns the row's
        // own root rather than the parent.
        if (attach) parent.addView(root);
        return new z1((LinearLayout) root);
    }
}
