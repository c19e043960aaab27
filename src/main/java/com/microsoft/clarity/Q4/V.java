/*
 * Binds the stop times activity. c inflates the layout with no parent, and the constructor finds
 * each view once by id, binding the action_bar subtree through ToolbarPlainBinding as l.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.tabs.TabLayout;
import com.microsoft.clarity.databinding.ToolbarPlainBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_stop_times.xml, written by hand (the build has no binding generator).
public final class V implements ViewBinding {
    public final LinearLayout a;
    public final LinearLayout e;
    public final LottieAnimationView f;
    public final TextView h;
    public final ProgressBar i;
    /**
     * This is the older androidx.viewpager ViewPager, not ViewPager2, so code driving it needs a
     * PagerAdapter rather than a RecyclerView adapter.
     */
    public final ViewPager j;
    public final TabLayout k;
    public final ToolbarPlainBinding l;

    private V(LinearLayout root) {
        a = root;
        e = root.findViewById(R.id.arrival_info_banner);
        f = root.findViewById(R.id.stop_times_loading_animation);
        h = root.findViewById(R.id.stop_times_loading_text);
        i = root.findViewById(R.id.stop_times_progress);
        j = root.findViewById(R.id.stop_times_pager);
        k = root.findViewById(R.id.stop_times_tabs);
        l = ToolbarPlainBinding.bind(root.findViewById(R.id.action_bar));
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    /**
     * Throws ClassCastException if the layout's root is not a LinearLayout.
     */
    public static V c(LayoutInflater inflater) {
        return new V((LinearLayout) inflater.inflate(R.layout.activity_stop_times, null, false));
    }
}
