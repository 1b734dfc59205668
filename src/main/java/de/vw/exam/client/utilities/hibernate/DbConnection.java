/*
 * Wraps one Hibernate SessionFactory for a project and tracks whether it is usable. DbFactory
 * constructs it and calls connect once; afterwards createSession hands out sessions until dispose
 * closes the factory. The factory and status fields are volatile and read once into locals, so a
 * thread sees either a working factory or null. When it sees null, status explains why.
 */
package de.vw.exam.client.utilities.hibernate;

import java.sql.Connection;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

/**
 * The Hibernate connection of one report project. Built by {@link DbFactory}; a failed connect
 * leaves the connection in error with the failure as its status.
 */
public class DbConnection implements ISessionFactory {

    /** The Hibernate mapping of the report data model. */
    static final String MAPPING = "de/vw/exam/client/report/datamodel/ReportModel.hbm.xml";

    private final IProject project;
    private final String url;
    private final String schema;
    /**
     * Null until connect succeeds, and again after a failed connect or dispose; createSession and
     * isConnected treat null as not connected.
     */
    private volatile SessionFactory sessionFactory;
    private volatile IStatus status = Status.OK_STATUS;
    /**
     * Set by connect from the JDBC metadata; it stays null when the connect fails.
     */
    private String userName;

    DbConnection(IProject project, String url, String schema) {
        this.project = project;
        this.url = url;
        this.schema = schema;
    }

    /**
     * Builds the session factory from the given Hibernate settings and opens one JDBC connection
     * to check the login and read the user name. Failures end in an error status.
     */
    void connect(Properties hibernateSettings) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // inside OSGi Hibernate finds the driver, the mapping and the entities through the
        // context class loader
        thread.setContextClassLoader(DbConnection.class.getClassLoader());
        try {
            Configuration cfg = new Configuration();
            cfg.addProperties(hibernateSettings);
            cfg.addResource(MAPPING, DbConnection.class.getClassLoader());
            sessionFactory = cfg.buildSessionFactory();
            // Opening a session and reading its JDBC metadata forces a real login, so bad
            // credentials fail here rather than at the first query.
            Session session = sessionFactory.openSession();
            try {
                @SuppressWarnings("deprecation")
                Connection jdbc = session.connection();
                userName = jdbc.getMetaData().getUserName();
            } finally {
                // Closed in finally so the probe session never outlives connect, even when reading
                // the metadata throws.
                session.close();
            }
            status = Status.OK_STATUS;
        } catch (Exception | LinkageError e) {
            Throwable cause = e;
            // Walks to the innermost cause; the self-check stops on a throwable that names itself
            // as its cause.
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            String message = "Database connection failed: " + e.getMessage();
            // Adds the root cause unless it is already in the text. For example, if e says 'Could
            // not open connection' and the root says 'Connection refused', the result is 'Database
            // connection failed: Could not open connection: Connection refused'.
            if (cause != e && cause.getMessage() != null && !message.contains(cause.getMessage())) {
                message += ": " + cause.getMessage();
            }
            status = new Status(IStatus.ERROR, DbFactory.PLUGIN_ID, message, e);
            // A factory built before the failure is closed and dropped, so a failed connection
            // never hands out sessions.
            if (sessionFactory != null) {
                sessionFactory.close();
                sessionFactory = null;
            }
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * @return a new session on this connection
     * @throws IllegalStateException if the connection is not connected
     */
    @Override
    public DbSession createSession() {
        // Reads the volatile field once, so a concurrent dispose cannot turn it null between the
        // check and the use.
        SessionFactory factory = sessionFactory;
        if (factory == null) {
            throw new IllegalStateException("No database connection for project " + project.getName() + ": "
                    + status.getMessage());
        }
        return new DbSession(this, factory);
    }

    /**
     * @return the project (or project stub) this connection belongs to
     */
    public IProject getProject() {
        return project;
    }

    /**
     * @return the name of the project this connection belongs to
     */
    public String getProjectName() {
        return project.getName();
    }

    /**
     * @return a key equal for all connections to the same database schema
     */
    public String getUniqueKey() {
        // For example, url U and schema S give 'U|S'; a null schema gives 'U|null'.
        return url + "|" + schema;
    }

    /**
     * @return {@link Status#OK_STATUS} while usable, else the failure
     */
    public IStatus getStatus() {
        return status;
    }

    /**
     * Sets the status, e.g. when a session finds the database unreachable.
     */
    public void setStatus(IStatus status) {
        this.status = status;
    }

    /**
     * @return true if the status is an error
     */
    public boolean isInError() {
        // matches tests the severity bits, so OK_STATUS gives false and any status with the ERROR
        // bit gives true.
        return status.matches(IStatus.ERROR);
    }

    /**
     * @return true while the session factory is open
     */
    public boolean isConnected() {
        SessionFactory factory = sessionFactory;
        return factory != null && !factory.isClosed();
    }

    /**
     * Closes the session factory and forgets this connection in the {@link DbFactory}. The status
     * becomes an error, so callers that check it before creating a session skip this connection.
     */
    public void dispose() {
        SessionFactory factory = sessionFactory;
        // The field is cleared and the status set before the factory closes, so threads calling
        // createSession meanwhile fail at once instead of using a closing factory.
        sessionFactory = null;
        status = new Status(IStatus.ERROR, DbFactory.PLUGIN_ID, "Database connection closed");
        if (factory != null) {
            factory.close();
        }
        // DbFactory drops this object only while it is still the registered connection of its
        // project.
        DbFactory.removeDbConnection(this);
    }

    String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return "DbConnection[" + project.getName() + ", " + getUniqueKey() + "]";
    }
}
