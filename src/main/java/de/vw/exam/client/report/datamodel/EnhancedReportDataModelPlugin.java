package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.project.IProjectLifecycleListener;
import de.vw.exam.client.utilities.util.project.ProjectLifecycleNotifier;

import org.eclipse.core.resources.IProject;

/**
 * Entry point of the report data model inside the plug-in: the root project of a report
 * project's database and the life cycle notifications of report projects.
 */
public final class EnhancedReportDataModelPlugin {

    private static final EnhancedReportDataModelPlugin INSTANCE = new EnhancedReportDataModelPlugin();

    private EnhancedReportDataModelPlugin() {
    }

    /**
     * @return the single instance
     */
    public static EnhancedReportDataModelPlugin getDefault() {
        return INSTANCE;
    }

    /**
     * @param project the workspace report project (it names the database)
     * @param session an open session of that project's connection
     * @return the root project of that database, i.e. the database side of the report project
     */
    public Project getRootProject(IProject project, DbSession session) {
        return ProjectHome.getRootProject(session);
    }

    /**
     * Tells the listener when workspace projects are created, opened, closed or deleted.
     */
    public static void registerLifecycleListener(IProjectLifecycleListener listener) {
        ProjectLifecycleNotifier.addProjectLifecycleListener(listener);
    }

    public static void unregisterLifecycleListener(IProjectLifecycleListener listener) {
        ProjectLifecycleNotifier.removeProjectLifecycleListener(listener);
    }
}
