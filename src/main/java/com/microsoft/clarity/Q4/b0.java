package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_user_ranking.xml, written by hand (the build has no binding generator).
public final class b0 implements ViewBinding {
    private final LinearLayout a;
    /** The three podium places (item_ranking_podium included as podium_1, podium_2, podium_3). */
    public final Podium j_3;
    public final Podium k;
    public final Podium l;
    public final ProgressBar m;
    public final RecyclerView o;
    /** City ranking toggle. */
    public final ToggleButton p;
    /** Global ranking toggle. */
    public final ToggleButton q;

    /** One included podium place; g is its root. */
    public static final class Podium {
        public final LinearLayout g;

        Podium(View root) {
            g = (LinearLayout) root;
        }
    }

    private b0(LinearLayout a) {
        this.a = a;
        j_3 = new Podium(a.findViewById(R.id.podium_1));
        k = new Podium(a.findViewById(R.id.podium_2));
        l = new Podium(a.findViewById(R.id.podium_3));
        m = a.findViewById(R.id.ranking_progress);
        o = a.findViewById(R.id.ranking_list);
        p = a.findViewById(R.id.ranking_city_toggle);
        q = a.findViewById(R.id.ranking_global_toggle);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static b0 c(LayoutInflater inflater) {
        return new b0((LinearLayout) inflater.inflate(R.layout.activity_user_ranking, null, false));
    }
}
