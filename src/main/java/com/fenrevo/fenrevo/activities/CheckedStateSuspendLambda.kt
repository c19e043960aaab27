package com.fenrevo.fenrevo.activities

import com.microsoft.clarity.X4.c
import com.microsoft.clarity.e5.l
import kotlinx.coroutines.CoroutineScope as K

/**
 * Reads the switch state when the lambda runs, not when it was created, so later toggles count.
 */
class CheckedStateSuspendLambda(private val activity: RoutinesSetupActivity) : suspend (K) -> Unit {
        override suspend fun invoke(scope: K) {
            (activity.viewModel as l).a().t(
                c.n(
                    // binding is lateinit: reading it before it is set throws UninitializedPropertyAccessException
                    activity.binding.G.isChecked
                )
            )
        }
    }
