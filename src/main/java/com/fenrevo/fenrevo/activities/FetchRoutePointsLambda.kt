/*
 * Fetches one leg's route with fetchRouteSuspending; only WALK legs are visible, and lazyColor
 * takes index's current value.
 */
package com.fenrevo.fenrevo.activities

import com.fenrevo.fenrevo.objects.Leg
import kotlin.jvm.internal.Ref

internal suspend fun SearchResultDetailsActivity.fetchRoutePointsLambda(legI: Leg, index: Ref.IntRef) =
    fetchRouteSuspending(
        encodedPoints = legI.points,
        isVisible = legI.mode == "WALK",
        lazyColor = index.element,
        highQuality = true
    )
