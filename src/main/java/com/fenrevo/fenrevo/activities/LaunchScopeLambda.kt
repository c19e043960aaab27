/*
 * Starts waitForDataLambda in the given scope without waiting; cancelling the scope cancels it.
 */
package com.fenrevo.fenrevo.activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun SearchResultDetailsActivity.launchScopeLambda(lifecycleCoroutineScope: CoroutineScope) {
    lifecycleCoroutineScope.launch { waitForDataLambda() }
}
