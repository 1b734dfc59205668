// Stands in for Nebula XYGraph's Range (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.linearscale;

/**
 * An immutable value range from lower to upper.
 */
public class Range {

    private final double lower;

    private final double upper;

    /**
     * @param lower the lower bound
     * @param upper the upper bound
     */
    public Range(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    /** @return the lower bound */
    public double getLower() {
        return lower;
    }

    /** @return the upper bound */
    public double getUpper() {
        return upper;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Range)) {
            return false;
        }
        Range other = (Range) obj;
        return Double.compare(lower, other.lower) == 0 && Double.compare(upper, other.upper) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(lower) * 31 + Double.hashCode(upper);
    }

    @Override
    public String toString() {
        return "[" + lower + ", " + upper + "]";
    }
}
