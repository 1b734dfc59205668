/*
 * Checked exception for failures of PDF generation by the report engine, carrying a message and,
 * when available, the engine's cause.
 */
package de.vw.exam.client.report.manager.api.export.pdf;

/**
 * Signals that the report engine could not produce a PDF report (no template given, or the
 * engine failed to open or run the design).
 */
public class ReportEngineException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public ReportEngineException(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause the engine's exception
     */
    public ReportEngineException(String message, Throwable cause) {
        // The cause is kept so the engine's stack trace stays reachable.
        super(message, cause);
    }
}
