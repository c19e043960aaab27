/*
 * Suspends until fetchTripSuspending returns; launchScopeLambda starts it in a coroutine scope.
 */
package com.fenrevo.fenrevo.activities

internal suspend fun SearchResultDetailsActivity.waitForDataLambda() {
    fetchTripSuspending()
}
