/*
 * Updates the bottom sheet state first, then starts markerTimer if one exists.
 */
package com.fenrevo.fenrevo.activities

internal suspend fun SearchResultDetailsActivity.startCountDownLambda() {
    bottomSheetState()
    markerTimer?.start()
}
