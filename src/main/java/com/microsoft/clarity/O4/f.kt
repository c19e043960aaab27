package com.microsoft.clarity.O4

import kotlinx.coroutines.flow.Flow

/**
 * What a screen built on [c] reads from its view model: the states to draw. The flow keeps the
 * latest state (a StateFlow, for example), because the screen starts reading it only after its
 * views are set up.
 */
interface f {
    fun b(): Flow<g>
}
