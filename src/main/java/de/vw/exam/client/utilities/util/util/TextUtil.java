/*
 * String helpers for byte-to-text conversion and for wrapping text at a line width.
 */
package de.vw.exam.client.utilities.util.util;

import java.nio.charset.StandardCharsets;

/**
 * Text helpers.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Turns bytes into a string with one character per byte (ISO-8859-1), so that
     * {@code getBytes()} of an ASCII result, e.g. Base64 text, gives the bytes back.
     * @param bytes the bytes
     * @return the string
     */
    public static String byteArray2String(final byte[] bytes) {
        // Each byte maps to the char of the same value, e.g. 0x41 and 0xE4 give "Aä", so no byte
        // is lost or replaced.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Breaks a text into lines of at most {@code maxLineLength} characters. Lines are broken at
     * the last blank before the limit; a word longer than the limit is cut. Existing line breaks
     * are kept.
     * @param text the text
     * @param maxLineLength the maximum line length, at least 1
     * @return the text with line breaks
     */
    public static StringBuilder breakLines(final String text, final int maxLineLength) {
        final StringBuilder result = new StringBuilder(text.length() + text.length() / maxLineLength + 1);
        // The limit -1 keeps trailing empty lines, so a text ending in a line break still ends in
        // one.
        final String[] lines = text.split("\n", -1);
        for (int l = 0; l < lines.length; l++) {
            if (l > 0) {
                result.append('\n');
            }
            String line = lines[l];
            while (line.length() > maxLineLength) {
                // Searches back from index maxLineLength, so a blank right after the limit also
                // counts; e.g. "hello world foo" with 8 gives "hello", "world", "foo", the blanks
                // at the breaks being dropped.
                int cut = line.lastIndexOf(' ', maxLineLength);
                final int next;
                // No blank, or one only at index 0: cut hard, e.g. "abcdefghij" with 4 gives
                // "abcd", "efgh", "ij".
                if (cut <= 0) {
                    cut = maxLineLength;
                    next = cut;
                } else {
                    next = cut + 1;
                }
                result.append(line, 0, cut).append('\n');
                line = line.substring(next);
            }
            result.append(line);
        }
        return result;
    }
}
