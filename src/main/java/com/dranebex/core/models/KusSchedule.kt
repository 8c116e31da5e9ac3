/*
 * Models a business-hours schedule decoded from JSON and decides whether the current moment falls
 * inside it. isActiveBusinessHours first returns false for any enabled holiday whose inclusive
 * start–end range contains the adjusted current time. Otherwise it looks up today's slot list in
 * hours and returns true when the current minute of the day lies within any two-element slot.
 */
package com.dranebex.core.models

import com.dranebex.core.adapters.moshi.KusDate
import com.dranebex.core.utils.helpers.DateUtil
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Calendar
import java.util.TimeZone

@JsonClass(generateAdapter = true)
data class KusSchedule(
    var id: String?,
    var rawJson: Any?,
    val name: String,
    val hours:  Map<Int, List<List<Int>>>,
    val timezone: String,
    @Json(name = "default") val enabled: Boolean,
    var holidays: List<KusHoliday>?
){
    ///if the current time is within the business opening hours
    fun isActiveBusinessHours(): Boolean{

        val timeZone = TimeZone.getTimeZone(timezone)
        val calendar = DateUtil.getCalendar(timeZone)
        val currentDateMillSec = DateUtil.getAdjustedTime(calendar.timeInMillis, TimeZone.getDefault().id, timezone)

        //check holiday period
        holidays?.forEach {
            // Both bounds are inclusive, so a time exactly equal to endDate still counts as a
            // holiday. Disabled holidays are ignored.
            if(it.enabled && currentDateMillSec >= it.startDate && currentDateMillSec <= it.endDate){
                KusLog.kusLogDebug("Current time is within Holiday")
                return false
            }
        }

        // Calendar numbers Sunday as 1, so subtracting one makes the keys of hours run 0 (Sunday)
        // through 6 (Saturday).
        val dow =  calendar.get(Calendar.DAY_OF_WEEK) -1
        // For example, 14:30 gives 14 * 60 + 30 = 870.
        val currentTimeInMinutes =  (calendar.get(Calendar.HOUR_OF_DAY)) * 60 + (calendar.get(Calendar.MINUTE))

        // A weekday with no key in hours has no open slots, so the method falls through to false.
        val todaysTimeSlots = hours[dow]
        if(todaysTimeSlots != null) {
            todaysTimeSlots?.forEach {
                // Only slots with exactly two values count. For example, [540, 1020] covers 09:00
                // to 17:00 inclusive, so 870 matches.
                if(it?.size?:0 == 2) {
                    val startTime = it[0]
                    val endTime = it[1]
                    if(startTime <= currentTimeInMinutes && endTime >= currentTimeInMinutes){
                        return true
                    }
                }
            }
            KusLog.kusLogDebug("Current time is outside Business Hours")
        }
        return false
    }

    @JsonClass(generateAdapter = true)
    data class KusHoliday(
        val name: String,
        @KusDate val startDate: Long = 0,
        @KusDate val endDate: Long = 0,
        val enabled: Boolean
    )
}
