package com.fenrevo.fenrevo.activities

import com.fenrevo.fenrevo.objects.GpsArrival

class StopSequenceComparator : Comparator<GpsArrival> {
    /**
     * Orders by the highest stop sequence first; equal sequences compare as 0.
     */
    override fun compare(a: GpsArrival, b: GpsArrival): Int {
        // Compare the current stop sequence values in descending order
        return b.currentStopSequence.compareTo(a.currentStopSequence)
    }
}
