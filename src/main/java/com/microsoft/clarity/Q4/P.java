package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_settings.xml, written by hand (the build has no binding generator).
public final class P implements ViewBinding {
    private final LinearLayout a;
    /** The included toolbar (res/layout/toolbar_plain.xml). */
    public final Bar f;

    /** Binding of the included toolbar: e is the toolbar itself. */
    public static final class Bar {
        public final Toolbar e;

        Bar(View root) {
            e = (Toolbar) root;
        }
    }

    private P(LinearLayout a) {
        this.a = a;
        f = new Bar(a.findViewById(R.id.action_bar));
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static P c(LayoutInflater inflater) {
        return new P((LinearLayout) inflater.inflate(R.layout.activity_settings, null, false));
    }
}
