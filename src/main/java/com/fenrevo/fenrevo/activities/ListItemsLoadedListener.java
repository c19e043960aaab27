package com.fenrevo.fenrevo.activities;

import androidx.annotation.NonNull;

import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.microsoft.clarity.S4.g;
import com.microsoft.clarity.T4.c;
import com.microsoft.clarity.d5.l0;

import java.util.ArrayList;
import java.util.Collections;

import pe.treep.app.R;

/**
 * Runs once the places removed from the user's list were dropped from the device cache: the
 * user's places (stopsToLoad) are cached on the device and shown in the favourite lists. A
 * failed step is tried again, up to three times.
 */
public class ListItemsLoadedListener implements OnCompleteListener<Object> {
    private final MapsActivity activity;
    private final ArrayList stopsToLoad;
    private final int retryCount;

    public ListItemsLoadedListener(MapsActivity activity, ArrayList stopsToLoad, int retryCount) {
        this.activity = activity;
        this.stopsToLoad = stopsToLoad;
        this.retryCount = retryCount;
    }

    @Override
    public void onComplete(@NonNull Task<Object> task) {
        if (!task.isSuccessful()) {
            if (retryCount < 3) {
                activity.loadListItems(stopsToLoad, retryCount + 1);
            }
            return;
        }
        final ArrayList<FavPlace> places = new ArrayList<>((ArrayList<FavPlace>) stopsToLoad);
        new Thread(() -> cache(places)).start();

        // The real places take the place of the placeholders of their type.
        for (FavPlace place : places) {
            if (activity.favPlaces.contains(place)) continue;
            FavPlace placeholder = place.getType() == null ? null : activity.getFavPlaceByType(place.getType());
            if (placeholder != null && (placeholder.getId() == null || placeholder.getId().isEmpty())) {
                activity.favPlaces.remove(placeholder);
            }
            activity.favPlaces.add(place);
        }
        Collections.sort(activity.favPlaces);
        ArrayList shortcuts = new ArrayList();
        for (FavPlace place : activity.favPlaces) {
            if (!"add_place_placeholder".equals(place.getType())) shortcuts.add(place);
        }
        if (activity.placesAdapter != null) activity.placesAdapter.notifyDataSetChanged();
        if (activity.busStopAdapter != null) activity.busStopAdapter.x(shortcuts);
        UalabeeUser.getInstance().setFavPlaces(activity.favPlaces);
    }

    /** Adds to the device cache the places it does not hold yet. */
    private void cache(ArrayList<FavPlace> places) {
        try {
            g dao = l0.Y(activity).savedPlaceDao();
            for (FavPlace place : places) {
                if (place.getId() == null || place.getId().isEmpty() || dao.a(place.getId()) != null) continue;
                c row = new c();
                row.l = place.getId();
                row.b = place.getName();
                row.c = place.getAddress();
                row.e = place.getLocation().getLatitude();
                row.f = place.getLocation().getLongitude();
                row.i = place.getCity_id();
                row.k = activity.cityConfig != null ? activity.cityConfig.getCityName() : null;
                row.d = 1;
                row.h = System.currentTimeMillis();
                if ("home".equals(place.getType())) {
                    row.j = "saved_place_home";
                    row.b = activity.getString(R.string.home);
                } else if ("work".equals(place.getType())) {
                    row.j = "saved_place_work";
                    row.b = activity.getString(R.string.work);
                } else {
                    row.j = "saved_place";
                }
                dao.d(row);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
