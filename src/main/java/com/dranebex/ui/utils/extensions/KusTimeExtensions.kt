/*
 * Formats message and conversation times from epoch milliseconds.
 */
package com.dranebex.ui.utils.extensions

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import java.util.concurrent.TimeUnit

/**
 * A message's time: the time of day for today, else the date and time.
 */
fun Long.messageTimeStampText(context: Context): String =
    if (DateUtils.isToday(this)) DateFormat.getTimeFormat(context).format(this)
    else DateFormat.getDateFormat(context).format(this) + " " + DateFormat.getTimeFormat(context).format(this)

/**
 * How long ago a conversation's last message came, in its largest unit ("now", "5m", "3h", "2d",
 * "4w"); null for no time.
 */
fun Long.getConversationTimestamp(): String? {
    // Zero or negative times mean no time and give null.
    if (this <= 0L) return null
    // Truncates to whole minutes: 150 minutes ago shows "2h", and 10 days ago (14400 minutes)
    // shows "1w"; a future time gives a negative count and shows "now".
    val minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - this)
    return when {
        minutes < 1 -> "now"
        minutes < 60 -> "${minutes}m"
        minutes < 60 * 24 -> "${minutes / 60}h"
        minutes < 60 * 24 * 7 -> "${minutes / (60 * 24)}d"
        else -> "${minutes / (60 * 24 * 7)}w"
    }
}
