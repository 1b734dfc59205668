/*
 * Static helpers around DbFactory that reuse a project's existing connection and create one only
 * when none is found; the IReportProject overloads convert to the workspace IProject and delegate.
 * A failed connect is logged, not thrown, so callers just see null.
 */
package de.vw.exam.client.report.common.lazyloading;

import java.util.Properties;

import org.eclipse.core.resources.IProject;

import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.util.log.Log;

/**
 * Gives the database connection of a report project, connecting it on first use.
 */
public final class LazyLoadingReportProjectHelper {

    private LazyLoadingReportProjectHelper() {
    }

    /**
     * @return the connection of the open project, created if it has none yet; null if the project
     *         is closed or connecting threw
     */
    public static DbConnection getDbConnection(IProject project) {
        // Closed or null projects are never connected.
        if (project == null || !project.isOpen()) {
            return null;
        }
        // An existing connection is returned as is, without checking whether it is in error; only
        // a missing one triggers a connect.
        DbConnection connection = DbFactory.getDbConnection(project);
        if (connection == null) {
            try {
                // No progress monitor is passed, so the connect runs on the calling thread without
                // progress feedback.
                connection = DbFactory.createDbConnection(project, new Properties(), null);
            } catch (RuntimeException e) {
                Log.logger(LazyLoadingReportProjectHelper.class).error(
                        "Could not connect report project " + project.getName() + ": " + e.getMessage(), e);
            }
        }
        return connection;
    }

    /**
     * @see #getDbConnection(IProject)
     */
    public static DbConnection getDbConnection(IReportProject project) {
        return project == null ? null : getDbConnection(project.convert());
    }

    /**
     * Connects every open project of the array that has no connection yet (null entries are
     * skipped).
     */
    public static void initializeDbConnections(IReportProject[] projects) {
        // A null array throws here; null entries are fine because the overload returns null for
        // them.
        for (IReportProject project : projects) {
            getDbConnection(project);
        }
    }
}
