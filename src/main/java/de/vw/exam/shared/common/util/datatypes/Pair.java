/*
 * Holds two values in public final fields and defines no equals or hashCode, so two pairs are
 * equal only if they are the same object.
 */
package de.vw.exam.shared.common.util.datatypes;

/**
 * An immutable pair of two values.
 * @param <T1> type of the first value
 * @param <T2> type of the second value
 */
public class Pair<T1, T2> {

    /** The first value. */
    public final T1 t1;

    /** The second value. */
    public final T2 t2;

    /**
     * Creates a pair.
     * @param t1 the first value
     * @param t2 the second value
     */
    public Pair(final T1 t1, final T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }
}
