/*
 * Binds one line chip. c inflates the layout for a parent and adds it when attach is true, and the
 * constructor finds the line, pill, headsign and walk views once by id.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/view_route_item.xml (one line chip of RouteItemView), written by hand
// (the build has no binding generator).
public final class Z1 implements ViewBinding {
    private final LinearLayout root;
    public final ImageView e;
    public final LinearLayout g;
    public final TextView h;
    public final ImageView i;
    public final TextView j;
    public final LinearLayout m;
    public final TextView n;
    public final TextView o;
    public final ImageView p;

    /**
     * The root comes in as a plain View and is cast here. A layout whose root is not a
     * LinearLayout therefore fails only after c may already have added it to the parent.
     */
    private Z1(View root) {
        this.root = (LinearLayout) root;
        e = root.findViewById(R.id.route_item_affected);
        g = root.findViewById(R.id.route_item_line);
        h = root.findViewById(R.id.route_item_line_name);
        i = root.findViewById(R.id.route_item_headsign_icon);
        j = root.findViewById(R.id.route_item_headsign);
        m = root.findViewById(R.id.route_item_pill);
        n = root.findViewById(R.id.route_item_pill_name);
        o = root.findViewById(R.id.route_item_walk_blocks);
        p = root.findViewById(R.id.route_item_walk_icon);
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    /**
     * Inflating with the parent and false yields the chip itself rather than the parent. A null
     * parent with attach true throws NullPointerException.
     */
    public static Z1 c(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.view_route_item, parent, false);
        if (attach) parent.addView(root);
        return new Z1(root);
    }
}
