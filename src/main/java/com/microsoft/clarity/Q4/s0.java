/*
 * Inflates the change-email dialog and looks up the email input f and its save button e, so the
 * caller can read the entered text and handle the save.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/dialog_change_email.xml, written by hand (the build has no binding generator).
public final class s0 implements ViewBinding {
    public final LinearLayout a;
    public final Button e;
    public final EditText f;

    private s0(LinearLayout root) {
        a = root;
        e = root.findViewById(R.id.save_email_button);
        f = root.findViewById(R.id.email_input);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    /**
     * Inflates with no parent, so the root is only attached once it is set as a dialog's content.
     * The cast needs a LinearLayout root.
     */
    public static s0 c(LayoutInflater inflater) {
        return new s0((LinearLayout) inflater.inflate(R.layout.dialog_change_email, null, false));
    }
}
