/*
 * Inflates the libraries dialog and resolves its eight entries by id into the fields v to C. The
 * caller can then attach a handler to each entry.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/dialog_libraries.xml, written by hand (the build has no binding generator).
public final class y0 implements ViewBinding {
    private final LinearLayout a;
    /** The eight library entries, layoutBtn1 (v) to layoutBtn8 (C). */
    public final View v;
    public final View w;
    public final View x;
    public final View y;
    public final View z;
    public final View A;
    public final View B;
    public final View C;

    private y0(LinearLayout a) {
        this.a = a;
        // The ids run in order from layoutBtn1 to layoutBtn8. The field names v, w, x, y, z, A, B,
        // C follow that order, so entry n maps to the nth name in this list.
        v = a.findViewById(R.id.layoutBtn1);
        w = a.findViewById(R.id.layoutBtn2);
        x = a.findViewById(R.id.layoutBtn3);
        y = a.findViewById(R.id.layoutBtn4);
        z = a.findViewById(R.id.layoutBtn5);
        A = a.findViewById(R.id.layoutBtn6);
        B = a.findViewById(R.id.layoutBtn7);
        C = a.findViewById(R.id.layoutBtn8);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static y0 c(LayoutInflater inflater) {
        // The cast fails if the dialog layout's root is not a LinearLayout. No parent is given, so
        // the dialog must host the root.
        return new y0((LinearLayout) inflater.inflate(R.layout.dialog_libraries, null, false));
    }
}
