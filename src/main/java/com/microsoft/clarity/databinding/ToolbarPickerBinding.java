package com.microsoft.clarity.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/toolbar_picker.xml (the header included by the routine pickers, read as
// binding.o), written by hand (the build has no binding generator).
public final class ToolbarPickerBinding implements ViewBinding {
    private final LinearLayout root;
    public final ImageView f;
    public final ImageView g;
    public final TextView h;

    private ToolbarPickerBinding(LinearLayout root) {
        this.root = root;
        f = root.findViewById(R.id.picker_back);
        g = root.findViewById(R.id.picker_help);
        h = root.findViewById(R.id.picker_title);
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    public static ToolbarPickerBinding bind(View included) {
        return new ToolbarPickerBinding((LinearLayout) included);
    }
}
