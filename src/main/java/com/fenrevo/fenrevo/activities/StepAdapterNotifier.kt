/*
 * Refreshes only the current step's card in the step list adapter, once it is run.
 */
package com.fenrevo.fenrevo.activities

import com.fenrevo.fenrevo.adapters.TripStepCardAdapter

class StepAdapterNotifier(private val activity: SearchResultDetailsActivity) : Runnable {
    override fun run() {
        (activity.binding.stepList.adapter as TripStepCardAdapter).notifyItemChanged(activity.currentStepIndex)
    }
}
