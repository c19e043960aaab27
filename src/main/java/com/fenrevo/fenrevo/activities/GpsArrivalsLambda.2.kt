package com.fenrevo.fenrevo.activities

import com.fenrevo.fenrevo.objects.Leg

/**
 * Holds a leg and the activity but defines no behaviour of its own.
 */
class GpsArrivalsLambda (
    private val currentLeg: Leg,
    private val activity: SearchResultDetailsActivity
) {}
