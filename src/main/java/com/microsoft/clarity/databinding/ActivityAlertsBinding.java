/*
 * Inflates the alerts layout and resolves each child view once by id, holding the results in
 * public final fields so callers reach the back button, the two titled lists and the empty-state
 * text without further lookups. The constructor is private, so instances come only from inflate,
 * which hands the fresh root to it; getRoot then returns that same root for the caller to attach.
 */
package com.microsoft.clarity.databinding;

import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import pe.treep.app.R;

// View binding of res/layout/activity_alerts.xml, written by hand (the build has no binding generator).
public final class ActivityAlertsBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView buttonBack;
    public final TextView title;
    public final TextView alertsTitle;
    public final RecyclerView recyclerAlerts;
    public final TextView reportsTitle;
    public final RecyclerView recyclerReports;
    public final TextView empty;

    private ActivityAlertsBinding(LinearLayout root) {
        rootView = root;
        buttonBack = root.findViewById(R.id.button_back);
        // The title field is looked up through the text_action_bar id, not through an id named
        // after the field.
        title = root.findViewById(R.id.text_action_bar);
        alertsTitle = root.findViewById(R.id.alerts_title);
        recyclerAlerts = root.findViewById(R.id.recyclerview_alerts);
        reportsTitle = root.findViewById(R.id.reports_title);
        recyclerReports = root.findViewById(R.id.recyclerview_user_reports);
        empty = root.findViewById(R.id.not_results_found);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityAlertsBinding inflate(LayoutInflater inflater) {
        return new ActivityAlertsBinding((LinearLayout) inflater.inflate(R.layout.activity_alerts, null, false));
    }
}
