/*
 * A checked exception with a message and the last underlying failure, so callers must handle an
 * update that was abandoned under concurrent access.
 */
package de.vw.exam.client.report.datamodel.util;

/**
 * Thrown when an update gave up because other sessions kept changing or locking the same rows.
 */
public class ConcurrentAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what could not be done
     * @param cause the last failure caused by the concurrent access
     */
    public ConcurrentAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
