package com.microsoft.clarity.g5

import android.content.Intent
import com.fenrevo.fenrevo.activities.RoutinesSetupActivity.Companion.EditTarget

/** States of the routines setup screen. */
sealed class c : com.microsoft.clarity.O4.g {

    /** Saved, but the battery optimizations may hold the routine alarms back: warn. */
    object a : c()

    /** Done: leave the screen. */
    object b : c()

    /** Open the days-and-times picker with [intent], at wizard step [step] (null: keep the step). */
    class d(private val step: Int?, private val intent: Intent) : c() {
        fun a(): Int? = step
        fun b(): Intent = intent
    }

    /** Open the place picker with [intent], at wizard step [step], still editing [target]. */
    class e(private val target: EditTarget?, private val step: Int?, private val intent: Intent) : c() {
        fun a(): EditTarget? = target
        fun b(): Int? = step
        fun c(): Intent = intent
    }

    /** Open the trips picker with [intent], at wizard step [step] (null: a single edit). */
    class f(private val step: Int?, private val intent: Intent) : c() {
        fun a(): Int? = step
        fun b(): Intent = intent
    }

    /** No trip was chosen for the routine to [placeName]. */
    class g(private val placeName: String?) : c() {
        fun a(): String? = placeName
    }

    /** Working (loading or saving). */
    object h : c()

    /** A city is needed to load the routines. */
    object i : c()

    /** Signing in is needed to load the routines. */
    object j : c()

    /** Ready for the user, the wizard's back button shown or not ([showPrevious]). */
    class k(private val showPrevious: Boolean) : c() {
        fun a(): Boolean = showPrevious
    }

    /** No routines yet: show the wizard's last intro page. */
    object l : c()

    /** Both points chosen: the days-and-times picker opens with [intent]. */
    class m(private val intent: Intent?) : c() {
        fun a(): Intent? = intent
    }

    /** Show the summary of the routine. */
    object n : c()

    /** Saving failed. */
    object o : c()
}
