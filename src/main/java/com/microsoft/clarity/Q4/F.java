/*
 * Wraps the place picker layout. c inflates it detached, and the constructor finds the tooltip
 * layer, the confirm button and the center marker. It then hands the header view to Header, which
 * finds the controls inside it, so the screen reaches those through j.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.appenguin.onboarding.ToolTipRelativeLayout;
import com.google.android.material.button.MaterialButton;

import pe.treep.app.R;

// View binding of res/layout/activity_place_picker.xml, written by hand (the build has no binding generator).
public final class F implements ViewBinding {
    private final FrameLayout a;
    public final ToolTipRelativeLayout e;
    public final MaterialButton f;
    public final ImageView i;
    public final Header j;

    /** The top bar: toolbar (e), address input (f), its marker icon (g) and the search button (i). */
    public static final class Header {
        public final Toolbar e;
        public final AutoCompleteTextView f;
        public final ImageView g;
        /**
         * i is typed View, so the layout may use any widget for it, and only View methods reach it
         * without a cast.
         */
        public final View i;

        /**
         * These lookups search only inside the header view, so the ids must sit under
         * place_picker_header; ids placed elsewhere leave the fields null.
         */
        Header(View root) {
            e = root.findViewById(R.id.place_picker_toolbar);
            f = root.findViewById(R.id.place_picker_input);
            g = root.findViewById(R.id.place_picker_input_marker);
            i = root.findViewById(R.id.place_picker_search_button);
        }
    }

    private F(FrameLayout a) {
        this.a = a;
        e = a.findViewById(R.id.place_picker_tooltips);
        f = a.findViewById(R.id.place_picker_confirm);
        i = a.findViewById(R.id.place_picker_center_marker);
        // The header view is found first, and Header then searches only its subtree.
        j = new Header(a.findViewById(R.id.place_picker_header));
    }

    @Override
    public FrameLayout getRoot() {
        return a;
    }

    public static F c(LayoutInflater inflater) {
        return new F((FrameLayout) inflater.inflate(R.layout.activity_place_picker, null, false));
    }
}
