package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/dialog_about_us.xml, written by hand (the build has no binding generator).
public final class n0 implements ViewBinding {
    private final LinearLayout a;
    /** Links: company blog (o), Facebook (p), Instagram (q), Twitter (r), web site (s). */
    public final View o;
    public final View p;
    public final View q;
    public final View r;
    public final View s;
    /** The app's logo. */
    public final ImageView t;
    /** Terms and conditions link. */
    public final TextView v;
    /** Rights reserved. */
    public final TextView x;
    /** Open-source libraries text. */
    public final TextView A;
    /** App version. */
    public final TextView C;

    private n0(LinearLayout a) {
        this.a = a;
        o = a.findViewById(R.id.layoutBtnBlog);
        p = a.findViewById(R.id.layoutBtnFacebook);
        q = a.findViewById(R.id.layoutBtnInstagram);
        r = a.findViewById(R.id.layoutBtnTwitter);
        s = a.findViewById(R.id.layoutBtnWeb);
        t = a.findViewById(R.id.about_us_logo);
        v = a.findViewById(R.id.about_us_terms);
        x = a.findViewById(R.id.about_us_rights);
        A = a.findViewById(R.id.about_us_libraries);
        C = a.findViewById(R.id.about_us_version);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static n0 c(LayoutInflater inflater) {
        return new n0((LinearLayout) inflater.inflate(R.layout.dialog_about_us, null, false));
    }
}
