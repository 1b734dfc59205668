/*
 * Logs messages for one class. It first tries the Eclipse log of the bundle that contains the
 * class and, when that fails, prints one line to stderr. The public methods only pick a severity
 * and pass on to log, which does the routing. logToBundle reports through its return value whether
 * it took the message.
 */
package de.vw.exam.client.utilities.util.log;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Writes messages of one class to the Eclipse log of the bundle that holds the class. Outside
 * OSGi (plain classpath) the messages go to stderr.
 */
public class Logger {

    private final Class<?> source;

    /**
     * @param source the class whose messages this logger writes
     */
    Logger(final Class<?> source) {
        this.source = source;
    }

    /**
     * @return true: errors are always recorded
     */
    public boolean isError() {
        // There is no level filter, so a guard on isError always builds the message.
        return true;
    }

    /**
     * Logs an error.
     * @param message the message
     */
    public void error(final String message) {
        log(IStatus.ERROR, message, null);
    }

    /**
     * Logs an error with its cause.
     * @param message the message
     * @param t the cause, may be null
     */
    public void error(final String message, final Throwable t) {
        log(IStatus.ERROR, message, t);
    }

    /**
     * Logs an error for a throwable, using its string form as the message.
     * @param t the throwable
     */
    public void error(final Throwable t) {
        log(IStatus.ERROR, String.valueOf(t), t);
    }

    /**
     * Logs a warning.
     * @param message the message
     */
    public void warn(final String message) {
        log(IStatus.WARNING, message, null);
    }

    /**
     * Logs a warning with its cause.
     * @param message the message
     * @param t the cause, may be null
     */
    public void warn(final String message, final Throwable t) {
        log(IStatus.WARNING, message, t);
    }

    /**
     * Logs an information.
     * @param message the message
     */
    public void info(final String message) {
        log(IStatus.INFO, message, null);
    }

    private void log(final int severity, final String message, final Throwable t) {
        // With a null message the cause's text is logged instead, for example
        // "java.io.IOException: x". If both are null, the text is "null".
        final String text = message == null ? String.valueOf(t) : message;
        if (logToBundle(severity, text, t)) {
            return;
        }
        // Every severity other than ERROR and WARNING is printed as INFO.
        final String level = severity == IStatus.ERROR ? "ERROR" : severity == IStatus.WARNING ? "WARN" : "INFO";
        // Holding the stderr lock keeps the line and its stack trace together when several threads
        // log; printStackTrace also writes to System.err.
        synchronized (System.err) {
            System.err.println("[" + level + "] " + source.getName() + ": " + text);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }

    /** Writes to the ILog of the running bundle that holds the source class, if there is one. */
    private boolean logToBundle(final int severity, final String text, final Throwable t) {
        try {
            final Bundle bundle = FrameworkUtil.getBundle(source);
            // A bundle that is only installed or resolved has no usable log, so the message goes
            // to stderr. The states STARTING, STOPPING and ACTIVE are accepted.
            if (bundle == null || bundle.getState() < Bundle.STARTING) {
                return false;
            }
            final ILog log = Platform.getLog(bundle);
            // The class name is put in front of the text because the status carries only the
            // bundle's symbolic name as plugin id.
            log.log(new Status(severity, bundle.getSymbolicName(), source.getName() + ": " + text, t));
            return true;
        } catch (final RuntimeException | LinkageError e) {
            // No OSGi framework or no running platform: plain classpath.
            return false;
        }
    }
}
