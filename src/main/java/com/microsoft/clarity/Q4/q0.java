package com.microsoft.clarity.Q4;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/dialog_arrival_time_info_new.xml, written by hand (the build has no binding
// generator). j and h are the legend rows inside it.
public final class q0 implements ViewBinding {
    public final LinearLayout a;
    public final TextView f;
    public final Sample h;
    public final Legend j;
    public final TextView l;
    public final LinearLayout m;

    /** The scheduled-time legend row. */
    public static final class Legend {
        public final LinearLayout a;
        public final TextView f;

        private Legend(LinearLayout root) {
            a = root;
            f = root.findViewById(R.id.arrival_info_scheduled_text);
        }
    }

    /** The sample realtime arrival row: minutes left (f) and the next ones (e). */
    public static final class Sample {
        public final LinearLayout a;
        public final TextView e;
        public final TextView f;

        private Sample(LinearLayout root) {
            a = root;
            e = root.findViewById(R.id.arrival_info_realtime_next);
            f = root.findViewById(R.id.arrival_info_realtime_minutes);
        }
    }

    private q0(LinearLayout root) {
        a = root;
        f = root.findViewById(R.id.arrival_info_faq);
        h = new Sample(root.findViewById(R.id.arrival_info_realtime));
        j = new Legend(root.findViewById(R.id.arrival_info_scheduled));
        l = root.findViewById(R.id.arrival_info_text);
        m = root.findViewById(R.id.arrival_info_close);
    }

    @Override
    public LinearLayout getRoot() {
        return a;
    }

    public static q0 c(LayoutInflater inflater) {
        return new q0((LinearLayout) inflater.inflate(R.layout.dialog_arrival_time_info_new, null, false));
    }
}
