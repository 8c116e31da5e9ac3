package com.dranebex.core.utils.helpers

import java.util.Calendar
import java.util.TimeZone

internal object DateUtil {

    fun getCalendar(timeZone: TimeZone): Calendar = Calendar.getInstance(timeZone)

    /**
     * Shifts a wall-clock time in millis from one time zone to another.
     */
    fun getAdjustedTime(millis: Long, fromTzId: String, toTzId: String): Long {
        val from = TimeZone.getTimeZone(fromTzId).getOffset(millis)
        val to = TimeZone.getTimeZone(toTzId).getOffset(millis)
        return millis - from + to
    }
}
