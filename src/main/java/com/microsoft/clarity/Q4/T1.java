/*
 * Binds the security survey view. c inflates it for a given parent and adds it when attach is
 * true. The constructor then finds the separator, the reasons text, the two toggles and their
 * count texts once by id.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/view_stop_security_survey.xml, written by hand (the build has no binding generator).
public final class T1 implements ViewBinding {
    public final LinearLayout a;
    public final View e;
    public final TextView f;
    public final ToggleButton i;
    public final ToggleButton j;
    public final TextView k;
    public final TextView l;

    private T1(LinearLayout root) {
        a = root;
        e = root.findViewById(R.id.security_separator);
        f = root.findViewById(R.id.security_reasons);
        i = root.findViewById(R.id.security_unsafe);
        j = root.findViewById(R.id.security_secure);
        k = root.findViewById(R.id.security_unsafe_count);
        l = root.findViewById(R.id.security_secure_count);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    /**
     * The parent is used at inflation only for LayoutParams. With attach true and a null parent,
     * addView throws NullPointerException.
     */
    public static T1 c(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.view_stop_security_survey, parent, false);
        if (attach) parent.addView(root);
        return new T1((LinearLayout) root);
    }
}
