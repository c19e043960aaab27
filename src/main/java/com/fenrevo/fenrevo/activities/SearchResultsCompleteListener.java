/*
 * Receives the route search Bundle and copies its lists into the activity. Then, on the UI thread,
 * it merges secondary results into recommended ones and starts a fare request for each mototaxi
 * result. The list refresh happens here only when no fare request was started; otherwise each
 * MototaxiFareListener triggers it when its fare arrives.
 */
package com.fenrevo.fenrevo.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.fenrevo.fenrevo.objects.SearchResult;
import com.microsoft.clarity.c5.f0;

import java.util.ArrayList;

public class SearchResultsCompleteListener implements OnCompleteListener {
    public final SearchResultsActivity activity;

    public SearchResultsCompleteListener(SearchResultsActivity activity) {
        this.activity = activity;
    }

    public final void handleResults(Bundle results) {
        if (SearchResultsActivity.isSelfSearch(activity)) {
            // Radius falls back to 500 when the Bundle has no radio_distance entry.
            int distance = results.getInt("radio_distance", 500);
            SearchResultsActivity.setSearchRadius(activity, distance);
        }
        SearchResultsActivity.setCancelled(activity, false);
        Task task = null;
        // && binds tighter than ||, so this holds for recommended results with a motor, taxi, tram
        // or secondary mode, or for secondary results with the special mode. In the second case
        // recommended may start empty, and the addAll below makes it non-empty before get(0).
        if (SearchResultsActivity.getRecommendedResults(activity).size() > 0 && (SearchResultsActivity.isMotorTransport(activity) || SearchResultsActivity.isTaxiTransport(activity) || SearchResultsActivity.isTramTransport(activity) || SearchResultsActivity.isSecondaryTransport(activity)) || SearchResultsActivity.getSecondaryResults(activity).size() > 0 && SearchResultsActivity.isSpecialTransport(activity)) {
            SearchResultsActivity.getRecommendedResults(activity).addAll(SearchResultsActivity.getSecondaryResults(activity));
            SearchResultsActivity.setWalkDistance(activity, SearchResultsActivity.getRecommendedResults(activity).get(0).getLegs().get(0).getDistance());
            for (SearchResult result : SearchResultsActivity.getRecommendedResults(activity)) {
                if (result.getLegs().get(0).getMode().equals("MOTOTAXI")) {
                    // task keeps only the last request; it just signals that at least one was
                    // started.
                    task = f0.e(SearchResultsActivity.getCityConfig(activity).getCityId(), SearchResultsActivity.getOrigin(activity), SearchResultsActivity.getDestination(activity), result.getLegs().get(0).getDistance(), result.getLegs().get(0).getDuration()).addOnCompleteListener(new MototaxiFareListener(this, result));
                }
            }
            // Alternative results receive the merged list, including any mototaxi results whose
            // fares are still pending.
            SearchResultsActivity.getAlternativeResults(activity).addAll(SearchResultsActivity.getRecommendedResults(activity));
        }
        if (task == null) {
            SearchResultsActivity.runAddBikeResults(activity);
            SearchResultsActivity.runUpdateResultList(activity);
        }
    }

    @Override
    public void onComplete(@NonNull Task task) {
        if (task.isSuccessful() && task.getResult() != null) {
            Bundle results = (Bundle) task.getResult();
            SearchResultsActivity.setRouteResults(activity, results.getParcelableArrayList("from_to_routes"));
            SearchResultsActivity.setRecommendedResults(activity, results.getParcelableArrayList("car_results"));
            SearchResultsActivity.setSecondaryResults(activity, results.getParcelableArrayList("motorbike_results"));
            SearchResultsActivity.setBikeStationResult(activity, results.getParcelable("bike_rental_result"));
            SearchResultsActivity.setSearchBikeResult(activity, results.getParcelable("bike_result"));
            SearchResultsActivity.setSearchResults(activity, new ArrayList<SearchResult>());
            SearchResultsActivity.getSearchResults(activity).addAll(SearchResultsActivity.getRouteResults(activity));
            // runOnUiThread runs handleResults at once when already on the UI thread, otherwise it
            // is queued and refreshFeedbackSearch may run first.
            activity.runOnUiThread(() -> handleResults(results));
            SearchResultsActivity.refreshFeedbackSearch(activity);
        }
    }
}
