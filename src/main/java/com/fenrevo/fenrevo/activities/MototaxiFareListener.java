/*
 * Completion handler for one mototaxi fare request. It fills that single result's fare and
 * coverage error from the returned Bundle, then refreshes the activity's result list. An error
 * response code marks pickup as out of coverage and skips pricing.
 */
package com.fenrevo.fenrevo.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.fenrevo.fenrevo.objects.SearchResult;
import com.fenrevo.fenrevo.objects.TaxiRideErrorType;

public class MototaxiFareListener implements OnCompleteListener {
    public final SearchResultsCompleteListener parent;
    public final SearchResult result;

    public MototaxiFareListener(SearchResultsCompleteListener parent, SearchResult result) {
        this.parent = parent;
        this.result = result;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        if (task.isSuccessful() && task.getResult() != null) {
            Bundle data = (Bundle) task.getResult();
            if (data.containsKey("response_code")) {
                result.setError(TaxiRideErrorType.PICKUP_OUTSIDE_THE_COVERAGE_AREA);
            } else {
                // Takes a copy of the first recommended result's fare, so that result keeps its own.
                SearchResult.Fare mainResultFare = SearchResultsActivity.getRecommendedResults(parent.activity).get(0).getFare();
                // The first recommended result exists because this listener is only attached after
                // the recommended list is non-empty; a null fare there leaves this result
                // unpriced.
                SearchResult.Fare fare = mainResultFare == null ? null : mainResultFare.copy(mainResultFare.getCents(),
                        mainResultFare.getCurrency(), mainResultFare.getDefaultFractionDigits());
                if (fare != null) {
                    fare.setCents(data.getDouble("cost"));
                    result.setFare(fare);
                }
                // The dropoff check runs last so it wins: pickup zone 3 and dropoff -1 first set
                // DIFFERENT_ZONES, then DROPOFF_OUTSIDE_THE_COVERAGE_AREA.
                result.setError(data.getInt("pickup_zone_id") != data.getInt("dropoff_zone_id") ? TaxiRideErrorType.DIFFERENT_ZONES : result.getError());
                result.setError(data.getInt("dropoff_zone_id") == -1 ? TaxiRideErrorType.DROPOFF_OUTSIDE_THE_COVERAGE_AREA : result.getError());
            }
            // Refresh is done here because handleResults skips it whenever a mototaxi request was
            // started.
            SearchResultsActivity.runAddBikeResults(parent.activity);
            SearchResultsActivity.runUpdateResultList(parent.activity);
        }
    }
}
