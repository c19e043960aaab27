/*
 * Wraps the route frequencies layout: c inflates it detached, and the constructor finds the empty
 * text, header, progress bar, tabs and pager and binds the toolbar included under action_bar.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.microsoft.clarity.databinding.ToolbarPlainBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_route_frequencies.xml, written by hand (the build has no binding generator).
public final class I implements ViewBinding {
    public final LinearLayout a;
    public final TextView e;
    public final LinearLayout g_3;
    public final ProgressBar i;
    public final TabLayout j;
    public final ToolbarPlainBinding k;
    public final ViewPager l;

    private I(LinearLayout root) {
        a = root;
        // findViewById is generic, so each assignment casts the found view to the field's type and
        // throws if the layout holds another widget there; a missing id gives null.
        e = root.findViewById(R.id.frequencies_empty);
        g_3 = root.findViewById(R.id.frequencies_header);
        i = root.findViewById(R.id.frequencies_progress);
        j = root.findViewById(R.id.frequencies_tabs);
        // The included toolbar must keep the action_bar id for this bind to find it.
        k = ToolbarPlainBinding.bind(root.findViewById(R.id.action_bar));
        l = root.findViewById(R.id.frequencies_pager);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static I c(LayoutInflater inflater) {
        // The cast throws if the layout's root is not a LinearLayout.
        return new I((LinearLayout) inflater.inflate(R.layout.activity_route_frequencies, null, false));
    }
}
