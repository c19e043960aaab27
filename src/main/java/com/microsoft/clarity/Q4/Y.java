/*
 * Binds the user details screen. c inflates it with no parent, and the constructor finds each view
 * once by id and binds the action_bar subtree through ToolbarProfileBinding. It then copies three
 * fields into alias fields with readable names.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import com.microsoft.clarity.databinding.ToolbarProfileBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_user_details.xml, written by hand (the build has no binding generator).
// The activity reads its views under one-letter names and its helper classes under readable ones
// (loadingUser = u, nickname = o, social = i): both name the same view.
public final class Y implements ViewBinding {
    public final FrameLayout a;
    public final ToolbarProfileBinding e;
    public final TextView f;
    public final TextView g;
    public final TextView i;
    /**
     * This is an EditText, so the display name can be edited in place, while every other text
     * field here is a plain TextView.
     */
    public final EditText j_3;
    public final LinearLayout m;
    public final TextView o;
    public final TextView p;
    public final LinearLayout q;
    public final ImageView r;
    public final FrameLayout u;
    public final Button v;
    public final SwitchCompat w;
    public final TextView x;
    public final FrameLayout loadingUser;
    public final TextView nickname;
    public final TextView social;

    private Y(FrameLayout root) {
        a = root;
        e = ToolbarProfileBinding.bind(root.findViewById(R.id.action_bar));
        f = root.findViewById(R.id.change_password_button);
        g = root.findViewById(R.id.user_email);
        i = root.findViewById(R.id.choose_nickname_button);
        j_3 = root.findViewById(R.id.user_display_name);
        m = root.findViewById(R.id.newsletter_layout);
        o = root.findViewById(R.id.user_nickname);
        p = root.findViewById(R.id.user_phone);
        q = root.findViewById(R.id.user_phone_layout);
        r = root.findViewById(R.id.user_photo);
        u = root.findViewById(R.id.loading_user);
        v = root.findViewById(R.id.sign_out_button);
        w = root.findViewById(R.id.newsletter_switch);
        x = root.findViewById(R.id.verify_email_button);
        // Each alias holds the same view object as its source, so a change made through
        // loadingUser also shows through u. These assignments must follow the lookups they copy.
        loadingUser = u;
        nickname = o;
        social = i;
    }

    @Override
    public FrameLayout getRoot() {
        return a;
    }

    /**
     * Throws ClassCastException if the layout's root is not a FrameLayout.
     */
    public static Y c(LayoutInflater inflater) {
        return new Y((FrameLayout) inflater.inflate(R.layout.activity_user_details, null, false));
    }
}
