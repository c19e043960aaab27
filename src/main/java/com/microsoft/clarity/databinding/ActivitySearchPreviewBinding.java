/*
 * Inflates the search preview screen, a FrameLayout, and resolves its back, filters, search and
 * my-location buttons, the origin and destination texts and the map hint once by id. Instances
 * come only from inflate through the private constructor, and getRoot returns the inflated frame.
 */
package com.microsoft.clarity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_search_preview.xml, written by hand (the build has no binding
// generator). Its helper classes reach the search button as s and the map hint as r.
public final class ActivitySearchPreviewBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final View backButton;
    public final TextView originText;
    public final TextView destinationText;
    public final View filtersButton;
    public final View searchButton;
    public final View mapHint;
    public final View myLocationButton;
    public final View s;
    public final View r;

    private ActivitySearchPreviewBinding(FrameLayout root) {
        rootView = root;
        backButton = root.findViewById(R.id.search_preview_back);
        originText = root.findViewById(R.id.search_preview_origin);
        destinationText = root.findViewById(R.id.search_preview_destination);
        filtersButton = root.findViewById(R.id.search_preview_filters);
        searchButton = root.findViewById(R.id.search_preview_search);
        mapHint = root.findViewById(R.id.search_preview_map_hint);
        myLocationButton = root.findViewById(R.id.search_preview_my_location);
        // No second lookup happens here: s and r point at the very view objects already held by
        // searchButton and mapHint, so a change made through either name shows on the other.
        s = searchButton;
        r = mapHint;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivitySearchPreviewBinding inflate(LayoutInflater inflater) {
        return new ActivitySearchPreviewBinding((FrameLayout) inflater.inflate(R.layout.activity_search_preview, null, false));
    }
}
