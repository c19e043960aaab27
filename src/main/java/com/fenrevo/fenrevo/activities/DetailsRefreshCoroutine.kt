/*
 * Runs O.w on the activity's city config and search result, then reports that same result as
 * loaded.
 */
package com.fenrevo.fenrevo.activities

import com.microsoft.clarity.d5.O

class DetailsRefreshCoroutine (
    private val activity: SearchResultDetailsActivity
) {
    suspend fun refresh() {
        O.w(activity.cityConfig, activity.searchResult)
        activity.onRouteDetailsLoaded(activity.searchResult)
    }
}
