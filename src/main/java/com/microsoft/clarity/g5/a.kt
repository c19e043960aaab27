package com.microsoft.clarity.g5

/** States of the routine days-and-times picker. */
sealed class a : com.microsoft.clarity.O4.g {

    /** Return the chosen days and times. */
    object a_2 : a()

    /** Show the days and times. */
    object b : a()

    /** No day is chosen: warn. */
    object c : a()
}
