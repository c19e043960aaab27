/*
 * Wraps the occupancy survey layout. c inflates it with no parent, and the constructor looks each
 * control up once, so the screen reads them as fields instead of searching the tree each time.
 */
package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_occupancy_survey.xml ("how crowded is your vehicle?"),
// written by hand (the build has no binding generator).
public final class B implements ViewBinding {
    private final LinearLayout root;
    public final ImageView e;
    public final ProgressBar f;
    public final RecyclerView h;
    public final Button i;
    public final TextView k;
    public final TextView l;

    private B(View root) {
        // The constructor takes a plain View and casts it here, so a layout whose root is not a
        // LinearLayout fails at this line rather than in c.
        this.root = (LinearLayout) root;
        // Each lookup searches the whole tree under root; a missing id leaves the field null
        // instead of failing.
        e = root.findViewById(R.id.occupancy_close);
        f = root.findViewById(R.id.occupancy_progress);
        h = root.findViewById(R.id.occupancy_options);
        i = root.findViewById(R.id.occupancy_submit);
        k = root.findViewById(R.id.occupancy_headsign);
        l = root.findViewById(R.id.occupancy_line);
    }

    @Override
    public LinearLayout getRoot() {
        return root;
    }

    public static B c(LayoutInflater inflater) {
        return new B(inflater.inflate(R.layout.activity_occupancy_survey, null, false));
    }
}
