package com.fenrevo.fenrevo.activities

import android.os.CountDownTimer
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope

class RefreshTimer internal constructor(
    durationInMillis: Long,
    private val activity: SearchResultDetailsActivity
) :
    CountDownTimer(durationInMillis, 10000) {
    private var refreshJob: Job? = null

    override fun onTick(millisUntilFinished: Long) {
        // A finished job is followed by a details refresh; otherwise the result is refreshed
        if (refreshJob != null && refreshJob!!.isCompleted) {
            refreshJob = GlobalScope.launch(Dispatchers.Main) {
                activity.detailsRefreshCoroutine()
            }
        } else if (refreshJob == null) {
            // Taken on the first tick only; a tick is skipped while the previous job still runs.
            refreshJob = GlobalScope.launch(Dispatchers.Main) {
                activity.refreshCoroutine()
            }
        }
    }

    /**
     * Nothing happens when the countdown ends; refreshing simply stops.
     */
    override fun onFinish() {
    }
}
