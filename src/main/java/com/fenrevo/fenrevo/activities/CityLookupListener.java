package com.fenrevo.fenrevo.activities;

import androidx.annotation.NonNull;

import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Takes the city found at the user's last location: it becomes the map's city like a loaded
 * config. With no city there (or a failed lookup) the city picker opens when no city is saved.
 */
public class CityLookupListener implements OnCompleteListener<ConfigCiudad> {
    private final MapsActivity activity;

    public CityLookupListener(MapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(@NonNull Task<ConfigCiudad> task) {
        if (task.isSuccessful() && task.getResult() != null) {
            activity.onConfigLoaded(task);
        } else {
            activity.onLocationFailed(task.getException());
        }
    }
}
