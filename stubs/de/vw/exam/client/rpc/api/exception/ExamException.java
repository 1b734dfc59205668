// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.client.rpc.api.exception;

/**
 * A request the server refused or could not carry out.
 */
public class ExamException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExamException(String message) {
        super(message);
    }
}
