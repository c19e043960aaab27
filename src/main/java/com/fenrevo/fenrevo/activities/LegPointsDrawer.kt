/*
 * Adds the wait step for one leg, then draws the leg's points with a colour chosen by half its
 * index.
 */
package com.fenrevo.fenrevo.activities

import com.fenrevo.fenrevo.objects.Leg

class LegPointsDrawer (
    private val activity: SearchResultDetailsActivity,
    private val leg: Leg,
    private val list: ArrayList<Int>,
    private val index: Int
) {
    suspend fun draw(): Any? {
        activity.createWaitStep(leg)

        // Example: indexes 4 and 5 both use list[2].
        val polyColor = list[index / 2]
        return activity.fetchRouteSuspending(leg.points, leg.mode == "WALK", polyColor, showArrivals = true)
    }
}
