/*
 * Checked exception for a link text that can't be parsed or resolved; the two-argument form keeps
 * the underlying cause.
 */
package de.vw.exam.client.common.core.links;

/**
 * Thrown when a link text can't be parsed or names no existing target.
 */
public class InvalidLinkTargetException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLinkTargetException(String message) {
        super(message);
    }

    public InvalidLinkTargetException(String message, Throwable cause) {
        super(message, cause);
    }
}
