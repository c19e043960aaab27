/*
 * Suspend function object that ignores its scope and passes c.i(DAYS_AND_TIMES_PICKER) to t on a()
 * of the activity's view model.
 */
package com.fenrevo.fenrevo.activities

import com.microsoft.clarity.X4.c
import com.microsoft.clarity.e5.l
import kotlinx.coroutines.CoroutineScope as K

class DaysAndTimesPickerSuspendLambda(private val activity: RoutinesSetupActivity) : suspend (K) -> Unit {
        /**
         * This uses c.i, whereas the start and arrival point lambdas use c.j.
         */
        override suspend fun invoke(scope: K) {
            (activity.viewModel as l).a().t(
                c.i(RoutinesSetupActivity.Companion.RoutineStep.DAYS_AND_TIMES_PICKER)
            )
        }
    }
