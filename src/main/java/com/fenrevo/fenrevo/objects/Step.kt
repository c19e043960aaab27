package com.fenrevo.fenrevo.objects

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * One walking instruction of a leg, as the trip planner sends it in "steps". The app reads none of
 * its fields; a leg only keeps and compares its list.
 */
@Parcelize
@Serializable
class Step() : Parcelable {
    override fun equals(other: Any?): Boolean = other is Step

    override fun hashCode(): Int = 0
}
