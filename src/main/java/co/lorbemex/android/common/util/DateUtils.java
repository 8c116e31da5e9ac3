/*
 * Converts between Date values and text in two directions. Server dates are ISO 8601 strings: they
 * are read in the offset they carry and written in UTC. Screen text uses the device locale: the
 * current time, a time of day, whole calendar days between two dates, and a wait rounded up to
 * minutes. Every call builds its own SimpleDateFormat or Calendar, so the methods share no state
 * and can run on any thread.
 */
package co.lorbemex.android.common.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the server sends them (ISO 8601) and as screens show them.
 */
public final class DateUtils {

    /**
     * The same instant is written with milliseconds and a zone offset; XXX writes "Z" for a zero
     * offset.
     */
    private static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String[] PARSE_FORMATS = {ISO_8601, "yyyy-MM-dd'T'HH:mm:ssXXX"};

    private DateUtils() {
    }

    /** Parses an ISO 8601 date, with or without milliseconds; null when it can't be read. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // The pattern with milliseconds is tried first, and the pattern without them only when
        // that parse fails. A fresh formatter is used each time because SimpleDateFormat keeps
        // state between calls.
        for (String pattern : PARSE_FORMATS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    public static String formatIso8601(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_8601, Locale.US);
        // Output is always in UTC, so it ends in "Z" whatever the device zone is.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The date to send to the server. */
    public static String format(Date date) {
        return date == null ? null : formatIso8601(date);
    }

    public static String formatCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** The time of day shown beside a message or a time slot. */
    public static String formatTime(Date date) {
        return date == null ? "" : new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date);
    }

    /** Whole calendar days from one date to the other. */
    public static int daysBetween(Date from, Date to) {
        // Both dates are moved to local midnight before subtracting, then divided by one day of
        // milliseconds. The division truncates, and the result is negative when to comes before
        // from.
        return (int) ((startOfDay(to) - startOfDay(from)) / (24L * 60 * 60 * 1000));
    }

    private static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The daylight-saving offset is added so that two midnights on either side of a clock
        // change stay a whole number of days apart. For example, when the clocks move forward the
        // next midnight is only 23 hours later in UTC; adding its 1-hour DST offset makes the gap
        // 24 hours, so the division gives 1.
        return calendar.getTimeInMillis() + calendar.get(Calendar.DST_OFFSET);
    }

    /** A wait in seconds as minutes, e.g. "3 min"; under a minute counts as one. */
    public static String formatDuration(Context context, int seconds) {
        // Adding 59 before the integer division rounds up: 61 seconds gives 2, 60 gives 1. The max
        // turns 0 or negative input into 1.
        int minutes = Math.max(1, (seconds + 59) / 60);
        return minutes + " min";
    }
}
