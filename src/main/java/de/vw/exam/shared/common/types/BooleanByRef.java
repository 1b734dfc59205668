/*
 * Wraps one boolean that a lambda can set and its caller can read afterwards, which a captured
 * local cannot do because it must be effectively final.
 */
package de.vw.exam.shared.common.types;

/**
 * A mutable boolean holder, e.g. to get a result out of a lambda run by {@code Display.syncExec}.
 */
public class BooleanByRef {

    /**
     * The field is volatile so that a value set on another thread is seen by the thread that reads
     * it.
     */
    private volatile boolean value;

    /** Creates a holder with the value false. */
    public BooleanByRef() {
        this(false);
    }

    /**
     * Creates a holder with the given value.
     * @param value the initial value
     */
    public BooleanByRef(final boolean value) {
        this.value = value;
    }

    /**
     * Sets the value.
     * @param value the new value
     */
    public void set(final boolean value) {
        this.value = value;
    }

    /**
     * @return the current value
     */
    public boolean toBoolean() {
        return value;
    }
}
