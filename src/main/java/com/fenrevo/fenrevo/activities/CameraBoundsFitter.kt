/*
 * Animates the map camera to fit the current step's bounds once the view has been measured. The
 * edge offset is shrunk when it would use up too much of the area left after padding.
 */
package com.fenrevo.fenrevo.activities

import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory

class CameraBoundsFitter(private val view: View, private val padding: IntArray, private var offset: Int, private val activity: SearchResultDetailsActivity) : Runnable {
    override fun run() {
        val width = view.measuredWidth - padding[0] - padding[2]
        val height = view.measuredHeight - padding[1] - padding[3]

        // Example: with a usable area of 400x600 and an offset of 250, the offset becomes 150,
        // because the smaller side 400 halves to 200, minus 50.
        if (offset >= height / 2 || offset >= width / 2) {
            offset = if (height < width) {
                (height / 2) - 50
            } else {
                (width / 2) - 50
            }
            if(offset < 0) offset = 0
        }

        val update = CameraUpdateFactory.newLatLngBounds(activity.boundsBuilders[activity.currentStepIndex]!!.build(), offset)

        activity.googleMap.animateCamera(update, 750, null)
    }
}
