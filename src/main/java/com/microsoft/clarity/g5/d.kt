package com.microsoft.clarity.g5

import com.fenrevo.fenrevo.objects.CommonResult
import com.fenrevo.fenrevo.objects.SearchResult

/** States of the routine trips picker. */
sealed class d : com.microsoft.clarity.O4.g {

    /** A trip was unticked: the map shows only the two points. */
    object a : d()

    /** A trip was ticked: the map shows it. */
    class b(private val trip: CommonResult?) : d() {
        fun a(): CommonResult? = trip
    }

    /** Return the ticked trips. */
    object c : d()

    /** No more trips can be ticked. */
    object d_2 : d()

    /** Searching the trips. */
    object e : d()

    /** No trip found. */
    object f : d()

    /** The trips found, and the ticked one to show on the map. */
    class g(private val trips: ArrayList<SearchResult>, private val selected: CommonResult?) : d() {
        fun a(): CommonResult? = selected
        fun b(): ArrayList<SearchResult> = trips
    }

    /** No trip is ticked: warn. */
    object h : d()
}
