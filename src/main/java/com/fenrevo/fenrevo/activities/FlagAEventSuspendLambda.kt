/*
 * Suspend function object that passes c.a(value) to t on a() of the activity's view model, with
 * value fixed at construction.
 */
package com.fenrevo.fenrevo.activities

import com.microsoft.clarity.X4.c
import com.microsoft.clarity.e5.l
import kotlinx.coroutines.CoroutineScope as K

class FlagAEventSuspendLambda(private val activity: RoutinesSetupActivity, private val value: Boolean) : suspend (K) -> Unit {
        /**
         * The coroutine scope argument goes unused.
         */
        override suspend fun invoke(scope: K) {
            (activity.viewModel as l).a().t(
                c.a(value)
            )
        }
    }
