/*
 * Time helpers that round a timestamp to a whole day, turn an age in milliseconds into a short
 * localized label and turn a duration into a minutes label. The label path runs from
 * getTimeAgoShort through getShortTimeTemplate, which caches each template string by resource id.
 * The durations below are fixed approximations, not calendar lengths.
 */
package com.melrolin.utils

import android.content.Context
import android.util.SparseArray
import androidx.annotation.StringRes
import com.melrolin.R
import java.util.Calendar
import java.util.Date
import kotlin.math.max

object DateTimeUtils {
    const val SECOND = 1000L
    const val MINUTE = 60 * SECOND
    const val HOUR = 60 * MINUTE
    const val DAY = 24 * HOUR
    const val WEEK = 7 * DAY
    const val MONTH = 30 * DAY
    /**
     * Because a year counts as 366 days, any age under 366 days is labelled in weeks, e.g. 365
     * days gives 52 weeks.
     */
    const val YEAR = 366 * DAY

    /**
     * Filled lazily by getShortTimeTemplate and kept for the life of the process.
     */
    private val sShortTimeTemplates = SparseArray<String>()

    /**
     * Generate timestamp in seconds for daysAgo number of days ago rounded to nearest day
     */
    @JvmStatic
    fun timestampSecondsDaysAgoRoundedNearest(daysAgo: Int): Long {
        val calendarNow = Calendar.getInstance()
        val dateDaysAgo =
            Date(System.currentTimeMillis() - daysAgo.toLong() * 24 * 60 * 60 * 1000)
        calendarNow.time = dateDaysAgo
        // Adding 12 hours before cutting to midnight rounds to the nearest day. At 13:00 it
        // becomes 01:00 the next day and then that day's midnight. At 11:00 it becomes 23:00 and
        // stays on the same day.
        calendarNow.add(Calendar.HOUR_OF_DAY, 12)
        calendarNow[Calendar.HOUR_OF_DAY] = 0
        calendarNow[Calendar.MINUTE] = 0
        calendarNow[Calendar.SECOND] = 0
        calendarNow[Calendar.MILLISECOND] = 0
        return calendarNow.timeInMillis / 1000

    }

    private fun getCurrentTimeAndMillisecondsDifference(milliseconds: Long): Long {
        // A publish time in the future would give a negative difference, so it is clamped to 0 and
        // shown as 0 minutes.
        return max(System.currentTimeMillis() - milliseconds, 0)
    }

    fun getTimeAgoShort(context: Context, publishTimeMs: Long): String {
        // Zero or negative timestamps are treated as unknown and give an empty label.
        if (publishTimeMs <= 0) {
            return ""
        }
        val timeDiff = getCurrentTimeAndMillisecondsDifference(publishTimeMs)
        var amount = 0
        var timeLabelTemplate = ""
        if (timeDiff < HOUR) {
            amount = (timeDiff / MINUTE).toInt()
            timeLabelTemplate = getShortTimeTemplate(context, R.string.time_ago_short_minutes)
        } else if (timeDiff < DAY) {
            amount = (timeDiff / HOUR).toInt()
            timeLabelTemplate = getShortTimeTemplate(context, R.string.time_ago_short_hours)
        } else if (timeDiff < WEEK) {
            amount = (timeDiff / DAY).toInt()
            timeLabelTemplate = getShortTimeTemplate(context, R.string.time_ago_short_days)
        } else if (timeDiff < YEAR) {
            amount = (timeDiff / WEEK).toInt()
            timeLabelTemplate = getShortTimeTemplate(context, R.string.time_ago_short_weeks)
        } else if (timeDiff >= YEAR) {
            amount = (timeDiff / YEAR).toInt()
            timeLabelTemplate = getShortTimeTemplate(context, R.string.time_ago_short_years)
        }

        // Each template holds a {time} placeholder for the count.
        return timeLabelTemplate.replace("{time}", amount.toString())
    }

    private fun getShortTimeTemplate(context: Context, @StringRes resourceId: Int): String {
        var result: String? = sShortTimeTemplates.get(resourceId)
        if (result == null) {
            result = context.resources.getString(resourceId)
            sShortTimeTemplates.put(resourceId, result)
        }
        return result
    }

    /**
     * Convert a duration in milliseconds to a text string.
     */
    fun millisecondsToDurationText(context: Context, durationMs: Long, roundUp: Boolean = true): String {
        // Integer division drops leftover milliseconds before the minutes are rounded.
        val seconds = durationMs / 1000
        val minutes = secondsToMinutes(seconds, roundUp)

        if (minutes <= 0) {
            // Podcasts can have empty duration (0 minutes)
            return ""
        }

        // Example output: "60m" (for 60 minutes)
        val sb = StringBuilder()
        sb.append(minutes)
        sb.append(context.getString(R.string.time_minutes_short))
        return sb.toString()
    }

    /**
     * Convert the seconds to a minutes.
     *
     * @param seconds  the seconds
     * @param roundUp  true/false, when true it will round up the minutes.
     * @return Int, the converted minutes
     */
    private fun secondsToMinutes(seconds: Long, roundUp: Boolean): Int {
        var minutes = (seconds / 60).toInt()

        // Round up if more than 1 second
        val remainingSeconds = (seconds % 60).toInt()
        // With roundUp, 61 s stays at 1 minute and 62 s becomes 2 minutes. A duration of 30 s
        // gives 1 minute, but 1 s gives 0, so the caller returns "".
        if (roundUp && remainingSeconds > 1) {
            minutes++
        }

        return minutes
    }
}
