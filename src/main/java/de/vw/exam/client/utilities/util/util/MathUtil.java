/*
 * Percentage and decimal rounding helpers; getPercentage rounds through roundValue.
 */
package de.vw.exam.client.utilities.util.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numeric helpers.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Computes the share of {@code part} in {@code total} in percent, rounded to two decimal
     * places, e.g. (3, 1) gives 33.33.
     * @param total the base count
     * @param part the counted part
     * @return the percentage; 0 if total is 0
     */
    public static double getPercentage(final int total, final int part) {
        // Guards the division; a zero total would otherwise give NaN or infinity.
        if (total == 0) {
            return 0;
        }
        return roundValue(part * 100.0 / total, 2);
    }

    /**
     * Rounds half up to a number of decimal places, e.g. (2.345, 2) gives 2.35.
     * @param value the value; NaN and infinite values are returned unchanged
     * @param numDecimalPlaces the number of decimal places
     * @return the rounded value
     */
    public static double roundValue(final double value, final int numDecimalPlaces) {
        // BigDecimal.valueOf throws for NaN and infinity, so those return early.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // valueOf uses the shortest decimal form of the double, so 2.345 rounds to 2.35 instead of
        // following its binary value just below; HALF_UP rounds negatives away from zero, -2.345
        // to -2.35.
        return BigDecimal.valueOf(value).setScale(numDecimalPlaces, RoundingMode.HALF_UP).doubleValue();
    }
}
