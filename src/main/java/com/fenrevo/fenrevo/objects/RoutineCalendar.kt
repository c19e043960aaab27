package com.fenrevo.fenrevo.objects

import android.content.Context
import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import pe.treep.app.R

/**
 * The days of the week a routine runs on. [array] is the same seven days (Monday first) once
 * [setArray] has been called, and empty until then.
 */
@Serializable
@Parcelize
data class RoutineCalendar(
    var monday: Boolean = true,
    var tuesday: Boolean = true,
    var wednesday: Boolean = true,
    var thursday: Boolean = true,
    var friday: Boolean = true,
    var saturday: Boolean = false,
    var sunday: Boolean = false
) : Parcelable {

    @Transient
    @IgnoredOnParcel
    var array: BooleanArray = BooleanArray(0)

    /** Fills [array] from the seven days. */
    fun setArray() {
        array = booleanArrayOf(monday, tuesday, wednesday, thursday, friday, saturday, sunday)
    }

    /** Takes the seven days (Monday first) from [days] and keeps them in [array] too. */
    fun setDays(days: BooleanArray) {
        monday = days.getOrElse(0) { false }
        tuesday = days.getOrElse(1) { false }
        wednesday = days.getOrElse(2) { false }
        thursday = days.getOrElse(3) { false }
        friday = days.getOrElse(4) { false }
        saturday = days.getOrElse(5) { false }
        sunday = days.getOrElse(6) { false }
        setArray()
    }

    /** The chosen days in words: every day, Monday to Friday, weekends, or their short names. */
    fun getCalendarText(context: Context): String {
        val days = booleanArrayOf(monday, tuesday, wednesday, thursday, friday, saturday, sunday)
        val weekdays = days.sliceArray(0..4)
        return when {
            days.all { it } -> context.getString(R.string.routine_calendar_every_day)
            weekdays.all { it } && !saturday && !sunday -> context.getString(R.string.routine_calendar_weekdays)
            weekdays.none { it } && saturday && sunday -> context.getString(R.string.routine_calendar_weekends)
            days.none { it } -> context.getString(R.string.routine_calendar_no_days)
            else -> {
                val names = context.resources.getStringArray(R.array.routine_calendar_short_days)
                days.indices.filter { days[it] }.joinToString(", ") { names[it] }
            }
        }
    }
}
