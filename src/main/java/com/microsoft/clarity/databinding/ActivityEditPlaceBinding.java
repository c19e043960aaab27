/*
 * Inflates the place editor and resolves its address field, four action views and a toolbar once
 * by id. The toolbar's own children are looked up inside the toolbar view by ToolbarBinding, so
 * they sit one level down under toolbarBinding. Instances come only from inflate, because the
 * constructor is private.
 */
package com.microsoft.clarity.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_edit_place.xml, written by hand (the build has no binding generator).
public final class ActivityEditPlaceBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final AutoCompleteTextView addressInput;
    /**
     * The four action views are typed as plain View, so this binding commits only to their being
     * views, whatever widget the layout uses.
     */
    public final View deleteButton;
    public final View geocodeButton;
    public final View locateButton;
    public final View saveButton;
    public final ToolbarBinding toolbarBinding;

    /** The toolbar: back button, title and the rename button. */
    public static final class ToolbarBinding {
        public final Toolbar toolbar;
        public final View backButton;
        public final TextView titleText;
        public final View nameButton;

        /**
         * Searches only within the given toolbar, so these three ids have to live inside it in the
         * layout.
         */
        ToolbarBinding(Toolbar root) {
            toolbar = root;
            backButton = root.findViewById(R.id.edit_place_back_button);
            titleText = root.findViewById(R.id.edit_place_title);
            nameButton = root.findViewById(R.id.edit_place_name_button);
        }
    }

    private ActivityEditPlaceBinding(LinearLayout root) {
        rootView = root;
        addressInput = root.findViewById(R.id.edit_place_address);
        deleteButton = root.findViewById(R.id.edit_place_delete);
        geocodeButton = root.findViewById(R.id.edit_place_geocode);
        locateButton = root.findViewById(R.id.edit_place_locate);
        saveButton = root.findViewById(R.id.edit_place_save);
        // The view found here is passed on as a Toolbar, so this id must name a Toolbar in the
        // layout or the implicit cast fails.
        toolbarBinding = new ToolbarBinding(root.findViewById(R.id.edit_place_toolbar));
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityEditPlaceBinding inflate(LayoutInflater inflater) {
        return new ActivityEditPlaceBinding((LinearLayout) inflater.inflate(R.layout.activity_edit_place, null, false));
    }
}
