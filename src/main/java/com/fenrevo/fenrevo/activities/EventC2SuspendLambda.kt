/*
 * Suspend function object that ignores its scope and passes c.c_2 to t on a() of the activity's
 * view model.
 */
package com.fenrevo.fenrevo.activities

import com.microsoft.clarity.X4.c
import com.microsoft.clarity.e5.l
import kotlinx.coroutines.CoroutineScope as K

class EventC2SuspendLambda(private val activity: RoutinesSetupActivity) : suspend (K) -> Unit {
        /**
         * The cast throws ClassCastException unless viewModel is an l.
         */
        override suspend fun invoke(scope: K) {
            (activity.viewModel as l).a().t(
                c.c_2
            )
        }
    }
