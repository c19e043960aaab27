/*
 * Reads the polyline string from extras, draws it visible in markers_shadow_color and widens
 * boundsBuilder by each returned point; a missing string throws.
 */
package com.fenrevo.fenrevo.activities

import android.os.Bundle
import pe.treep.app.R

internal suspend fun SearchResultDetailsActivity.polylineBoundsLambda(extras: Bundle) {
    fetchRouteSuspending(
        encodedPoints = extras.getString("polyline") as String,
        isVisible = true,
        lazyColor = resources.getColor(R.color.markers_shadow_color),
        highQuality = true
    ).forEach { boundsBuilder.include(it) }
}
