package com.microsoft.clarity.e5

import androidx.lifecycle.ViewModel
import com.microsoft.clarity.O4.f
import com.microsoft.clarity.O4.g
import com.microsoft.clarity.X4.a as Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * View model of the routine days-and-times picker: the days of the week chosen (Monday first).
 * The screen starts in state b (show the days and times), may confirm (state a_2, return the
 * choice) unless no day is chosen (state c, a warning).
 */
class a : ViewModel(), f {

    /** The screen's events go in here (the screen sends them from its coroutines). */
    inner class Events {
        suspend fun t(event: Event) = handle(event)
    }

    private val events = Events()
    /** Replays the latest state and, unlike a StateFlow, sends a repeated state again. */
    private val state = MutableSharedFlow<com.microsoft.clarity.g5.a>(replay = 1).apply { tryEmit(com.microsoft.clarity.g5.a.b) }
    private var selectedDays = booleanArrayOf(true, true, true, true, true, false, false)

    override fun b(): Flow<g> = state

    fun a(): Events = events

    /** The days chosen so far. */
    fun e(): BooleanArray = selectedDays.copyOf()

    private fun handle(event: Event) {
        when (event) {
            is Event.b -> selectedDays = event.a().copyOf()
            is Event.c -> {
                val index = event.a()
                if (index in selectedDays.indices) selectedDays[index] = !selectedDays[index]
            }
            Event.a_2 -> {
                state.tryEmit(if (selectedDays.none { it }) com.microsoft.clarity.g5.a.c else com.microsoft.clarity.g5.a.a_2)
            }
        }
    }
}
