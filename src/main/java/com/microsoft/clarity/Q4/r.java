package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_city_not_available.xml, written by hand (the build has no binding generator).
public final class r implements ViewBinding {
    private final LinearLayout a;
    public final Button f;
    public final Button g;

    private r(LinearLayout a) {
        this.a = a;
        f = a.findViewById(R.id.pick_country_button);
        g = a.findViewById(R.id.continue_button);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static r c(LayoutInflater inflater) {
        return new r((LinearLayout) inflater.inflate(R.layout.activity_city_not_available, null, false));
    }
}
