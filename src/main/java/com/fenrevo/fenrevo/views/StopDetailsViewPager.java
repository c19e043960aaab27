/*
 * Extends ViewPager so that a drag starting over a nested ViewPager is never intercepted; other
 * views keep the standard check.
 */
package com.fenrevo.fenrevo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class StopDetailsViewPager extends ViewPager {
    public StopDetailsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScroll(View v, boolean checkV, int dX, int x, int y) {
        // Nested ViewPagers handle horizontal drags themselves
        if (v != this && v instanceof ViewPager) {
            // Returning true stops this pager intercepting, whatever the direction in dX.
            return true;
        }
        return super.canScroll(v, checkV, dX, x, y);
    }
}
