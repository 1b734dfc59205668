/*
 * Static factory for Logger. Each call builds a new, lightweight Logger for the caller's class, so
 * loggers need not be kept in fields.
 */
package de.vw.exam.client.utilities.util.log;

/**
 * Entry point for logging: {@code Log.logger(this).error("...", e)}.
 */
public final class Log {

    private Log() {
    }

    /**
     * Returns the logger for the class of the given object.
     * @param source the logging object, or a {@link Class}
     * @return a logger naming that class
     */
    public static Logger logger(final Object source) {
        // A Class argument names itself, and any other object names its runtime class. A null
        // source throws NullPointerException.
        return new Logger(source instanceof Class ? (Class<?>) source : source.getClass());
    }

    /**
     * Returns the logger used to ask which levels are recorded before building a costly message,
     * e.g. {@code if (Log.tracer(this).isError())}.
     * @param source the logging object, or a {@link Class}
     * @return a logger naming that class
     */
    public static Logger tracer(final Object source) {
        return logger(source);
    }
}
