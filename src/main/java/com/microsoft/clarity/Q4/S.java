/*
 * Holds the views of the stop details activity, found once by id after c inflates the layout
 * without a parent. The action_bar subtree gets its own ToolbarStopDetailsBinding, reached through
 * e.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.microsoft.clarity.databinding.ToolbarStopDetailsBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_stop_details.xml, written by hand (the build has no binding generator).
public final class S implements ViewBinding {
    public final LinearLayout a;
    public final ToolbarStopDetailsBinding e;
    public final ProgressBar k;
    public final ViewPager2 l;
    public final TabLayout m;

    /**
     * A missing id leaves its field null instead of failing here, so callers see the gap only on
     * first use.
     */
    private S(LinearLayout root) {
        a = root;
        e = ToolbarStopDetailsBinding.bind(root.findViewById(R.id.action_bar));
        k = root.findViewById(R.id.stop_details_progress);
        l = root.findViewById(R.id.stop_details_pager);
        m = root.findViewById(R.id.stop_details_tabs);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static S c(LayoutInflater inflater) {
        return new S((LinearLayout) inflater.inflate(R.layout.activity_stop_details, null, false));
    }
}
