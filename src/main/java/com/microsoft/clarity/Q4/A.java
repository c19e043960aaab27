/*
 * Wraps the missions layout: c inflates it detached, and the constructor finds the toolbar and
 * list once so callers reach them as fields.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_missions.xml, written by hand (the build has no binding generator).
public final class A implements ViewBinding {
    private final LinearLayout a;
    public final Toolbar e;
    public final RecyclerView h;

    private A(LinearLayout a) {
        this.a = a;
        // findViewById returns null for an id the layout lacks, so these fields can be null.
        e = a.findViewById(R.id.missions_toolbar);
        h = a.findViewById(R.id.missions_list);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static A c(LayoutInflater inflater) {
        // The cast throws if the layout's root is not a LinearLayout.
        return new A((LinearLayout) inflater.inflate(R.layout.activity_missions, null, false));
    }
}
