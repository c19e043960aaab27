/*
 * Refreshes the fragment's arrival list without showing the progress bar.
 */
package com.fenrevo.fenrevo.fragments

private suspend fun StopDetailsFragment.refreshStopDetails() {
    refreshArrivalList()
}
