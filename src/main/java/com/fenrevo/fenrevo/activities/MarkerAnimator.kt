/*
 * Moves the activity's end marker along the points one segment at a time, easing each segment over
 * the given duration. While the marker stays visible it re-posts itself on uiHandler about every
 * 16 ms. When a segment's time runs out, the clock restarts and the next pair of points is taken.
 * Reaching the last point wraps back to the first segment.
 */
package com.fenrevo.fenrevo.activities

import android.os.SystemClock
import android.view.animation.AccelerateDecelerateInterpolator
import com.google.android.gms.maps.model.LatLng
import com.microsoft.clarity.L4.c

class MarkerAnimator(
    private var elapsed: Long,
    private var startTime: Long,
    private var progress: Float,
    private val duration: Float,
    private var fraction: Float,
    private val interpolator: AccelerateDecelerateInterpolator,
    private val activity: SearchResultDetailsActivity,
    private val latLngInterpolator: c,
    private var from: LatLng,
    private var to: LatLng,
    private var index: Int,
    private val points: ArrayList<LatLng>
) : Runnable {
    override fun run() {
        elapsed = SystemClock.uptimeMillis() - startTime
        // Example: 500 ms elapsed of a 1000 ms duration gives progress 0.5. Progress is not
        // capped, so it can go past 1 before the segment advances.
        progress = elapsed / duration
        fraction = interpolator.getInterpolation(progress)

        activity.endMarker?.position = latLngInterpolator.interpolate(fraction, from, to)

        if(index == points.size - 1) {
            index = 0
            from = points[index]
            to = points[index + 1]
        }

        if(activity.endMarker?.isVisible == true) {
            activity.uiHandler.postDelayed(this, 16)
        }

        if(progress >= 1.0f) {
            startTime = SystemClock.uptimeMillis()
            index += 1
            from = points[index]
            if(index < points.size - 1) {
                to = points[index + 1]
            }
        }
    }
}
