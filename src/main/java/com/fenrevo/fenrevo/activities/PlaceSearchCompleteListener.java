package com.fenrevo.fenrevo.activities;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.fenrevo.fenrevo.objects.PlaceAutocomplete;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import pe.treep.app.R;

/**
 * Takes the first place found for the text typed in the report's address box (a Here Maps
 * suggestion while its quota lasts, else a geocoder feature): the map centers on it. A Here Maps
 * answer counts one more request against the quota kept in the preferences.
 */
public class PlaceSearchCompleteListener implements OnCompleteListener<JSONObject> {
    private final MapsActivity activity;
    private final boolean hereRequestsAvailable;
    private final String placeText;

    public PlaceSearchCompleteListener(MapsActivity activity, boolean hereRequestsAvailable, String placeText) {
        this.activity = activity;
        this.hereRequestsAvailable = hereRequestsAvailable;
        this.placeText = placeText;
    }

    @Override
    public void onComplete(@NonNull Task<JSONObject> task) {
        if (!task.isSuccessful() || task.getResult() == null) {
            Toast.makeText(activity, R.string.could_not_find_results, Toast.LENGTH_SHORT).show();
            return;
        }
        if (hereRequestsAvailable) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            prefs.edit().putLong("here-maps-request-count", prefs.getLong("here-maps-request-count", 0L) + 1).apply();
        }
        PlaceAutocomplete place = new PlaceAutocomplete(task.getResult(), hereRequestsAvailable, "photon_ualabee");
        if (place.getLocation() == null) {
            Toast.makeText(activity, R.string.could_not_find_results, Toast.LENGTH_SHORT).show();
            return;
        }
        String text = place.toString().isEmpty() ? placeText : place.toString();
        MapsActivity.triggerSetSearchTextAndCenter(activity, text, place.getLocation());
    }
}
