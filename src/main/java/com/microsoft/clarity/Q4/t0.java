package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/dialog_change_password.xml (also the nickname dialog), written by hand (the build
// has no binding generator). The activity reads its views under one-letter names and the Nickname* helpers under
// readable ones (nicknameError = g, nicknameEditing = h): both name the same view.
public final class t0 implements ViewBinding {
    public final LinearLayout a;
    public final TextView f;
    public final TextView g;
    public final EditText h;
    public final TextView nicknameError;
    public final EditText nicknameEditing;

    private t0(LinearLayout root) {
        a = root;
        f = root.findViewById(R.id.nickname_rules);
        g = root.findViewById(R.id.nickname_error);
        h = root.findViewById(R.id.new_password);
        nicknameError = g;
        nicknameEditing = h;
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static t0 c(LayoutInflater inflater) {
        return new t0((LinearLayout) inflater.inflate(R.layout.dialog_change_password, null, false));
    }
}
