package com.microsoft.clarity.network

import com.microsoft.clarity.L4.a

/**
 * The app's build constants under readable names (see [a]).
 */
object BuildInfo {
    const val VERSION_CODE: Int = a.a
}
