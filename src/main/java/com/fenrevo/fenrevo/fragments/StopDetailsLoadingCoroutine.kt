/*
 * Shows the progress bar while the fragment's arrival list refreshes, then hides it.
 */
package com.fenrevo.fenrevo.fragments

import android.view.View

private suspend fun StopDetailsFragment.loadStopDetails() {
    binding.progressBar.visibility = View.VISIBLE
    refreshArrivalList()
    binding.progressBar.visibility = View.GONE
}
