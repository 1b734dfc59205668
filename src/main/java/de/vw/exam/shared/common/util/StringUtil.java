/*
 * Null-tolerant emptiness check and shortening of strings by character count.
 */
package de.vw.exam.shared.common.util;

/**
 * String helpers.
 */
public final class StringUtil {

    private static final String ELLIPSIS = "...";

    private StringUtil() {
    }

    /**
     * @param s a string or null
     * @return true if the string is null or has no characters
     */
    public static boolean isEmpty(final String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Shortens a string to at most {@code maxLength} characters. A shortened string ends with
     * "...", which counts towards the limit, e.g. ("abcdefgh", 6) gives "abc...".
     * @param s the string, may be null
     * @param maxLength the maximum length
     * @return the string itself if it is short enough (or null), else the shortened string
     */
    public static String reduceLength(final String s, final int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        // When the limit leaves no room for text plus the ellipsis, the string is cut without one:
        // ("abcdef", 3) gives "abc", and a negative limit gives "" through Math.max.
        if (maxLength <= ELLIPSIS.length()) {
            return s.substring(0, Math.max(0, maxLength));
        }
        return s.substring(0, maxLength - ELLIPSIS.length()) + ELLIPSIS;
    }
}
