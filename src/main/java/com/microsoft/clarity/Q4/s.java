/*
 * Inflates the complete-profile screen, whose root is a FrameLayout, and resolves all seventeen
 * child views once in the constructor. The activity then reads the inputs, labels, photo, progress
 * overlay and buttons as fields. The toolbar is an included layout wrapped in its own binding, and
 * every lookup depends on the ids in this one layout.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputLayout;
import com.microsoft.clarity.databinding.ToolbarProfileBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_complete_profile.xml, written by hand (the build has no binding generator).
public final class s implements ViewBinding {
    public final FrameLayout a;
    public final CheckBox A;
    public final TextView C;
    public final TextView E;
    public final ToolbarProfileBinding e;
    public final TextView g;
    /**
     * Each TextInputLayout (h, l, s) is looked up apart from the entry inside it (g, k, r), so a
     * pair of fields points at one on-screen entry. Changes to the wrapper and to the text must go
     * to the matching member.
     */
    public final TextInputLayout h;
    public final EditText k;
    public final TextInputLayout l;
    public final TextView n;
    public final LinearLayout q;
    public final EditText r;
    public final TextInputLayout s;
    public final ImageView u;
    public final ImageView v;
    public final FrameLayout x;
    public final Button y;
    public final Button z;

    private s(FrameLayout root) {
        a = root;
        A = root.findViewById(R.id.newsletter_checkbox);
        C = root.findViewById(R.id.text_dummy_hint_full_name);
        E = root.findViewById(R.id.text_dummy_hint_nickname);
        // The included toolbar view is handed to its binding's bind, which finds the toolbar's
        // children inside that view.
        e = ToolbarProfileBinding.bind(root.findViewById(R.id.action_bar));
        g = root.findViewById(R.id.birthday_field);
        h = root.findViewById(R.id.birthday_layout);
        k = root.findViewById(R.id.full_name_input);
        l = root.findViewById(R.id.full_name_layout);
        n = root.findViewById(R.id.gender_field);
        q = root.findViewById(R.id.newsletter_layout);
        r = root.findViewById(R.id.nickname_input);
        s = root.findViewById(R.id.nickname_layout);
        u = root.findViewById(R.id.profile_photo);
        v = root.findViewById(R.id.profile_photo_edit);
        // A FrameLayout covering the screen area that the progress id names, not a ProgressBar.
        // Callers show and hide it as a whole.
        x = root.findViewById(R.id.complete_profile_progress);
        y = root.findViewById(R.id.continue_button);
        z = root.findViewById(R.id.close_button);
    }

    @Override
    public FrameLayout getRoot() {
        return a;
    }

    /**
     * The cast fails if the layout root is not a FrameLayout.
     */
    public static s c(LayoutInflater inflater) {
        return new s((FrameLayout) inflater.inflate(R.layout.activity_complete_profile, null, false));
    }
}
