/*
 * Inflates the cities screen and looks up its search header, progress bar and city list once, so
 * the activity reaches them as fields. The header is an included layout with its own binding.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.microsoft.clarity.databinding.LayoutSearchHeaderBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_cities.xml, written by hand (the build has no binding generator).
public final class q implements ViewBinding {
    private final LinearLayout a;
    public final LayoutSearchHeaderBinding e;
    public final ProgressBar f;
    public final RecyclerView g;

    private q(LinearLayout a) {
        this.a = a;
        // The included header view goes to its binding's bind, which finds the header's own
        // children. It has to run after inflation, because it needs the header view from the
        // inflated root.
        e = LayoutSearchHeaderBinding.bind(a.findViewById(R.id.layout_search_header));
        f = a.findViewById(R.id.progress);
        g = a.findViewById(R.id.recycler_cities);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    /**
     * Inflates with no parent, so attaching the root is up to the caller. The cast needs a
     * LinearLayout root in the layout.
     */
    public static q c(LayoutInflater inflater) {
        return new q((LinearLayout) inflater.inflate(R.layout.activity_cities, null, false));
    }
}
