package com.microsoft.clarity.X4

import android.content.Intent
import com.fenrevo.fenrevo.activities.RoutinesSetupActivity.Companion.RoutineStep

/** What the routines setup screen sends its view model (e5.l). */
sealed class c {

    /** Whether the routine starts the trip mode by itself. */
    class a(private val value: Boolean) : c() {
        fun a(): Boolean = value
    }

    /** Whether the departure time is the time to arrive by. */
    class b(private val value: Boolean) : c() {
        fun a(): Boolean = value
    }

    /** Drop the routine being set up and start again. */
    object c_2 : c()

    /** Drop the changes and load the saved routines again. */
    object d : c()

    /** The user left a place picker without choosing. */
    object e : c()

    /** Show the summary of the routine. */
    object f : c()

    /** The screen starts (or the user signed in or chose a city): load the routines. */
    object g : c()

    /** Leave the screen. */
    object h : c()

    /** Open the days-and-times step. */
    class i(private val step: RoutineStep) : c() {
        fun a(): RoutineStep = step
    }

    /** Open the start or arrival point step. */
    class j(private val step: RoutineStep) : c() {
        fun a(): RoutineStep = step
    }

    /** Open the departure or return trips step. */
    class k(private val step: RoutineStep) : c() {
        fun a(): RoutineStep = step
    }

    /** The screen starts with the user's saved places (the launch intent). */
    class l(private val intent: Intent) : c() {
        fun a(): Intent = intent
    }

    /** A place was picked: the start point ([isStart]) or the arrival point. */
    class m(private val data: Intent, private val isStart: Boolean) : c() {
        fun a(): Intent = data
        fun b(): Boolean = isStart
    }

    /** Whether the routine notifications are on. */
    class n(private val value: Boolean) : c() {
        fun a(): Boolean = value
    }

    /** The days and times, or the trips, picked. */
    class o(private val data: Intent?) : c() {
        fun a(): Intent? = data
    }

    /** Save the routine. */
    object p : c()
}
