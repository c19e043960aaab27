/*
 * Draws the bundle's polyline string, visible in the markers_shadow_color resource, and adds every
 * returned point to boundsBuilder; a missing string throws.
 */
package com.fenrevo.fenrevo.activities

import android.os.Bundle
import pe.treep.app.R

internal suspend fun SearchResultDetailsActivity.polylineBoundsAltLambda(bundle: Bundle) {
    fetchRouteSuspending(
        encodedPoints = bundle.getString("polyline") as String,
        isVisible = true,
        lazyColor = resources.getColor(R.color.markers_shadow_color),
        highQuality = true
    ).forEach { boundsBuilder.include(it) }
}
