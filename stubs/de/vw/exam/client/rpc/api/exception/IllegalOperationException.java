// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.client.rpc.api.exception;

/**
 * An operation that is not allowed in the current state, e.g. without a server connection.
 */
public class IllegalOperationException extends ExamException {

    private static final long serialVersionUID = 1L;

    public IllegalOperationException(String message) {
        super(message);
    }
}
