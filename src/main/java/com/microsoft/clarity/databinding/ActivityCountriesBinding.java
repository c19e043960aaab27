/*
 * Inflates the countries screen and resolves its banner, progress bar, country list and an
 * included search header once by id into public final fields. The header is wrapped by its own
 * binding class, so its inner views are reached through layoutSearchHeader rather than directly
 * from this root.
 */
package com.microsoft.clarity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_countries.xml, written by hand (the build has no binding generator).
public final class ActivityCountriesBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final LayoutSearchHeaderBinding layoutSearchHeader;
    public final TextView bannerText;
    public final Button bannerButton;
    public final ProgressBar progress;
    public final RecyclerView recyclerCountries;

    private ActivityCountriesBinding(LinearLayout root) {
        rootView = root;
        layoutSearchHeader = LayoutSearchHeaderBinding.bind(root.findViewById(R.id.layout_search_header));
        bannerText = root.findViewById(R.id.banner_text);
        bannerButton = root.findViewById(R.id.banner_button);
        progress = root.findViewById(R.id.progress);
        recyclerCountries = root.findViewById(R.id.recycler_countries);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityCountriesBinding inflate(LayoutInflater inflater) {
        // Passing a null parent with attachToRoot false returns the layout's own root view, which
        // must be a LinearLayout or the cast throws ClassCastException.
        return new ActivityCountriesBinding((LinearLayout) inflater.inflate(R.layout.activity_countries, null, false));
    }
}
