/*
 * Holds zero-length arrays that can be shared freely because an empty array has no elements to
 * change, and each is created once when the class loads.
 */
package de.vw.exam.shared.common.constants;

/**
 * Shared empty arrays, e.g. as the argument of {@code Collection.toArray} or as "no children".
 */
public final class Empty {

    /** An empty object array. */
    public static final Object[] NO_OBJECT = new Object[0];

    /** An empty string array. */
    public static final String[] NO_STRING = new String[0];

    /** An empty double array. */
    public static final double[] NO_DOUBLE = new double[0];

    private Empty() {
    }
}
