package com.microsoft.clarity.X4

/** What the routine days-and-times picker sends its view model (e5.a). */
sealed class a {

    /** The user confirms the days and times. */
    object a_2 : a()

    /** The days chosen (Monday first), as the screen shows them. */
    class b(private val days: BooleanArray) : a() {
        fun a(): BooleanArray = days
    }

    /** The day at this index (Monday = 0) was tapped. */
    class c(private val index: Int) : a() {
        fun a(): Int = index
    }
}
