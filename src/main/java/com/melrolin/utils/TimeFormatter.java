/*
 * Turns a past timestamp in milliseconds into a relative "time ago" label from string resources,
 * choosing a long plural form or a compact single-character form by a preference read once at
 * construction. format dispatches to one of two ladders that compare the elapsed time against
 * growing thresholds and divide by the next smaller unit to get a whole count for the Phrase
 * placeholder "value". A static helper separately computes a day-aligned Unix time in seconds.
 */
package com.melrolin.utils;

import android.content.Context;

import com.melrolin.Preferences;
import com.melrolin.R;
import com.squareup.phrase.Phrase;

import java.util.Calendar;
import java.util.Date;

public class TimeFormatter {
    private static final long minute = 1000 * 60;
    private static final long hour = 60 * minute;
    private static final long day = 24 * hour;
    private static final long week = 7 * day;
    /**
     * Months are approximated as 28 days and years as 12 of those, 336 days, so counts near
     * calendar boundaries can differ from calendar arithmetic.
     */
    private static final long month = 28 * day;
    private static final long year = 12 * month;

    /**
     * Read once in the constructor; a later change to the preference does not affect an existing
     * instance.
     */
    private final boolean shortf;
    private Context mContext;

    public TimeFormatter(Context context) {
        mContext = context.getApplicationContext();
        shortf = Preferences.shortTimeSince(context);
    }

    private String formatLong(long timestamp) {
        long delta = System.currentTimeMillis() - timestamp;
        // Each tier has an inclusive upper bound and the count is the floor of delta divided by
        // the next smaller unit; e.g. 90 minutes exceeds hour, falls into the day tier, and
        // 5,400,000 / 3,600,000 gives 1 hour. A timestamp in the future makes delta negative,
        // which lands in the "now" case.
        if (delta <= minute) {
            return mContext.getString(R.string.time_ago_now);
        }
        if (delta <= hour) {
            int count = (int )(delta / minute);
            return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_minutes, count))
                    .put("value", count)
                    .format().toString();
        }
        if (delta <= day) {
            int count = (int )(delta / hour);
            return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_hours, count))
                    .put("value", count)
                    .format().toString();
        }
        if (delta <= week) {
            int count = (int )(delta / day);
            return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_days, count))
                    .put("value", count)
                    .format().toString();
        }
        if (delta <= month) {
            int count = (int )(delta / week);
            return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_weeks, count))
                    .put("value", count)
                    .format().toString();
        }
        if (delta <= year) {
            int count = (int )(delta / month);
            return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_months, count))
                    .put("value", count)
                    .format().toString();
        }
        // Anything beyond 336 days; e.g. 400 days gives 400 / 336 = 1 year.
        int count = (int )(delta / year);
        return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_years, count))
                .put("value", count)
                .format().toString();
    }


    private String formatShort(long timestamp) {
        long delta = System.currentTimeMillis() - timestamp;
        if (delta <= minute) {
            return mContext.getString(R.string.time_ago_now);
        }
        // Only the minute tier still uses a plural resource; larger tiers use single-character
        // strings that take the count without plural selection.
        if (delta <= hour) {
            int count = (int )(delta / minute);
            return Phrase.from(mContext.getResources().getQuantityString(R.plurals.time_ago_minutes, count)).put("value", count).format().toString();
        }
        if (delta <= day) {
            int count = (int )(delta / hour);
            return Phrase.from(mContext.getString(R.string.time_ago_hours_single_char)).put("value", count).format().toString();
        }
        if (delta <= week) {
            int count = (int )(delta / day);
            return Phrase.from(mContext.getString(R.string.time_ago_days_single_char)).put("value", count).format().toString();
        }
        if (delta <= month) {
            int count = (int )(delta / week);
            return Phrase.from(mContext.getString(R.string.time_ago_weeks_single_char)).put("value", count).format().toString();
        }
        if (delta <= year) {
            int count = (int )(delta / month);
            return Phrase.from(mContext.getString(R.string.time_ago_months_single_char)).put("value", count).format().toString();
        }
        int count = (int )(delta / year);
        return Phrase.from(mContext.getString(R.string.time_ago_years_single_char)).put("value", count).format().toString();
    }

    /**
     * Subtracts whole days from now, adds 12 hours and then truncates to local midnight, so times
     * at or after noon round up to the next day; e.g. 18:00 becomes the following 00:00, while
     * 10:00 becomes the same day's 00:00. The result is in seconds, not milliseconds.
     */
    public static long timestampSecondsDaysAgoRoundedNearest(int daysAgo) {
        long nowTimestamp = System.currentTimeMillis();
        nowTimestamp -= daysAgo * day;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(nowTimestamp));
        cal.add(Calendar.HOUR_OF_DAY, 12);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000;
    }

    public String format(long timestamp) {
        if (shortf) {
            return formatShort(timestamp);
        } else {
            return formatLong(timestamp);
        }
    }
}
