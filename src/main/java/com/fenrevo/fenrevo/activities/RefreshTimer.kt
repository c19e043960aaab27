package com.fenrevo.fenrevo.activities

import android.os.CountDownTimer
import com.microsoft.clarity.t7.S
import com.microsoft.clarity.t7.a0
import com.microsoft.clarity.t7.i
import com.microsoft.clarity.t7.p0

class RefreshTimer internal constructor(
    durationInMillis: Long,
    private val activity: SearchResultDetailsActivity
) :
    CountDownTimer(durationInMillis, 10000) {
    private var refreshJob: S? = null

    override fun onTick(millisUntilFinished: Long) {
        // A finished job is followed by a details refresh; otherwise the result is refreshed
        if (refreshJob != null && refreshJob!!.isCompleted) {
            refreshJob = i.b(p0.d, a0.c(), null, {
                activity.detailsRefreshCoroutine()
            }, 2, null)
        } else {
            // Taken on the first tick and while the previous job still runs, so jobs can overlap.
            refreshJob = i.b(p0.d, a0.c(), null, {
                activity.refreshCoroutine()
            }, 2, null)
        }
    }

    /**
     * Nothing happens when the countdown ends; refreshing simply stops.
     */
    override fun onFinish() {
    }
}
