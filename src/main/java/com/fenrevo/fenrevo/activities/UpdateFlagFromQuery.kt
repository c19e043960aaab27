/*
 * Sets the flag to true only if queryByKey(null) returns true; false or null gives false.
 */
package com.fenrevo.fenrevo.activities

import kotlin.jvm.internal.Ref

suspend fun UserDetailsActivity.Companion.updateFlagFromQuery(flag: Ref.BooleanRef) {
    flag.element = queryByKey(null) == true
}
