/*
 * Counts down, then cancels whichever trip-session job it tracked last. Each tick re-reads the
 * activity's tripSession, so a job that has been replaced is still followed.
 */
package com.fenrevo.fenrevo.activities

import android.os.CountDownTimer
import kotlinx.coroutines.Deferred
import java.util.concurrent.CancellationException

class JobTimeoutTimer(
    millisInFuture: Long,
    private var job: Deferred<Any?>?,
    private val activity: SearchResultDetailsActivity,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        if (job != null && job!!.isCompleted) {
            job = activity.tripSession
            return
        }
        job = activity.tripSession
    }

    override fun onFinish() {
        // Does nothing when no session job is tracked.
        job?.cancel(CancellationException("Timer finished"))
    }

}
