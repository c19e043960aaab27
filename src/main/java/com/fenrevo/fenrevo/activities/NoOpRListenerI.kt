/*
 * Implements l0.R<Any?> with both methods empty, so every call does nothing.
 */
package com.fenrevo.fenrevo.activities

import com.microsoft.clarity.d5.l0

class NoOpRListenerI : l0.R<Any?> {
    override fun a(position: Int, item: Any?) {}
    override fun b(item: Any?) {}
}
