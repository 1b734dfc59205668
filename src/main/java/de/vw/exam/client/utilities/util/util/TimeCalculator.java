/*
 * Converts durations between text and milliseconds: toMillis parses, addTimes sums and formats,
 * calculateTimeAndDuration offsets a start time. Parsing splits on colons and dots, so either
 * separator works before the fraction.
 */
package de.vw.exam.client.utilities.util.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats time stamps and calculates with durations.
 * <p>
 * A duration is written "hh:mm:ss:ff": hours, minutes, seconds and the decimal fraction of the
 * second, e.g. "00:01:02:50" is 62.5 s. The fraction may have any number of digits ("00" for
 * hundredths, "000" for milliseconds); "hh:mm:ss" and "hh:mm:ss.fff" are read as well.
 */
public final class TimeCalculator {

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private TimeCalculator() {
    }

    /**
     * Formats a time stamp as "yyyy-MM-dd HH:mm:ss" in the local time zone.
     * @param time the time stamp, may be null
     * @return the formatted time; "" for null
     */
    public static String getTimeString(final Date time) {
        // A new SimpleDateFormat per call, since instances hold state and must not be shared
        // between threads.
        return time == null ? "" : new SimpleDateFormat(TIME_PATTERN).format(time);
    }

    /**
     * Computes the end of a period from its start and its duration.
     * @param startMillis the start in milliseconds
     * @param duration the duration, see the class comment
     * @return the end in milliseconds; the start if the duration is missing or unreadable
     */
    public static long calculateTimeAndDuration(final long startMillis, final String duration) {
        try {
            return startMillis + toMillis(duration);
        } catch (final IllegalArgumentException e) {
            return startMillis;
        }
    }

    /**
     * Adds two durations. Null or empty counts as zero. The result has as many fraction digits as
     * the more precise operand (at least two), e.g. "00:00:59:50" + "00:00:01:60" gives
     * "00:01:01:10".
     * @param duration1 the first duration
     * @param duration2 the second duration
     * @return the sum, formatted "hh:mm:ss:ff"
     * @throws IllegalArgumentException if a duration cannot be read
     */
    public static String addTimes(final String duration1, final String duration2) {
        // Clamped to 2 or 3 digits, 3 being the finest the millisecond sum can show, so a
        // four-digit fraction still prints three.
        final int digits = Math.min(3, Math.max(2, Math.max(fractionDigits(duration1), fractionDigits(duration2))));
        final long total = toMillis(duration1) + toMillis(duration2);
        // With two digits the milliseconds are divided by 10 and truncated, e.g. a total of 61105
        // ms prints "00:01:01:10".
        final long fraction = (total % 1000) / (digits == 2 ? 10 : 1);
        final long seconds = total / 1000;
        // %02d is only a minimum width, so hours above 99 print with more digits.
        return String.format("%02d:%02d:%02d:%0" + digits + "d", seconds / 3600, seconds / 60 % 60, seconds % 60,
                fraction);
    }

    /** Parses a duration into milliseconds; null or empty is 0. */
    private static long toMillis(final String duration) {
        if (duration == null || duration.isBlank()) {
            return 0;
        }
        final String[] parts = duration.trim().split("[:.]");
        // Three parts are hh:mm:ss, four add the fraction; anything else is rejected.
        if (parts.length < 3 || parts.length > 4) {
            throw new IllegalArgumentException("Not a duration: " + duration);
        }
        final long seconds = Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60
                + Long.parseLong(parts[2]);
        long millis = 0;
        if (parts.length == 4 && !parts[3].isEmpty()) {
            // Pads and cuts the fraction to milliseconds: "5" becomes 500, "50" 500, "1234" 123.
            final String fraction = (parts[3] + "000").substring(0, 3);
            millis = Long.parseLong(fraction);
        }
        return seconds * 1000 + millis;
    }

    /** Number of fraction digits of a duration, 0 if it has none. */
    private static int fractionDigits(final String duration) {
        if (duration == null) {
            return 0;
        }
        final String[] parts = duration.trim().split("[:.]");
        // Splits the same way as toMillis, so "00:00:01.250" reports 3.
        return parts.length == 4 ? parts[3].length() : 0;
    }
}
