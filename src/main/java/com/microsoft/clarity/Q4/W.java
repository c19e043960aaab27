/*
 * Binds the transport type survey screen. c inflates it with no parent, and the constructor finds
 * its five views once by id.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_survey_transport_type.xml, written by hand (the build has no binding generator).
public final class W implements ViewBinding {
    private final FrameLayout a;
    /** Skip. */
    public final Button e;
    /** Send. */
    public final Button f;
    /** Sending overlay. */
    public final FrameLayout j;
    /**
     * Neither an adapter nor a layout manager is set on this list anywhere in this class, so it
     * shows nothing until a caller supplies them.
     */
    public final RecyclerView k;
    /** Greeting. */
    public final TextView l;

    private W(FrameLayout a) {
        this.a = a;
        e = a.findViewById(R.id.survey_skip);
        f = a.findViewById(R.id.survey_send);
        j = a.findViewById(R.id.survey_loading);
        k = a.findViewById(R.id.survey_options);
        l = a.findViewById(R.id.survey_greeting);
    }

    @Override
    public FrameLayout getRoot() {
        return a;
    }

    public static W c(LayoutInflater inflater) {
        return new W((FrameLayout) inflater.inflate(R.layout.activity_survey_transport_type, null, false));
    }
}
