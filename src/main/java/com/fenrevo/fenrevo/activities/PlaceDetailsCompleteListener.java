package com.fenrevo.fenrevo.activities;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.fenrevo.fenrevo.objects.PlaceAutocomplete;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import pe.treep.app.R;

/**
 * Takes the details of the suggestion picked in the report's address box: its text goes in the
 * box and the map centers on its location. A place that can't be located only shows a message.
 */
public class PlaceDetailsCompleteListener implements OnCompleteListener<PlaceAutocomplete> {
    private final MapsActivity activity;

    public PlaceDetailsCompleteListener(MapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(@NonNull Task<PlaceAutocomplete> task) {
        if (task.isSuccessful() && task.getResult() != null && task.getResult().getLocation() != null) {
            MapsActivity.triggerSetSearchTextAndCenter(activity, task.getResult().toString(), task.getResult().getLocation());
        } else {
            Toast.makeText(activity, R.string.could_not_find_results, Toast.LENGTH_SHORT).show();
        }
    }
}
