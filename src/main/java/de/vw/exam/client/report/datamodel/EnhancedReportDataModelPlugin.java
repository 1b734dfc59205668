/*
 * A singleton facade: getRootProject asks ProjectHome for the root project through the caller's
 * open session and turns a missing root into a CoreException that names the workspace project. The
 * static listener methods forward unchanged to ProjectLifecycleNotifier. The instance has no
 * fields; all state sits in ProjectHome, the session and the notifier.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.project.IProjectLifecycleListener;
import de.vw.exam.client.utilities.util.project.ProjectLifecycleNotifier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Entry point of the report data model inside the plug-in: the root project of a report
 * project's database and the life cycle notifications of report projects.
 */
public final class EnhancedReportDataModelPlugin {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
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
     * @throws CoreException when the database holds no root project
     */
    public Project getRootProject(IProject project, DbSession session) throws CoreException {
        // The session is used here but never opened or closed; the caller keeps ownership of it.
        Project root = ProjectHome.getRootProject(session);
        if (root == null) {
            // A missing root is turned into an error status, so callers get a root project or an
            // exception and never null.
            throw new CoreException(new Status(IStatus.ERROR, "de.vw.exam.client.report.datamodel",
                    "The database of " + project.getName() + " holds no root project."));
        }
        return root;
    }

    /**
     * Tells the listener when workspace projects are created, opened, closed or deleted.
     */
    public static void registerLifecycleListener(IProjectLifecycleListener listener) {
        // Registration goes straight to the notifier, so adding the same listener twice or
        // removing an unknown one behaves as the notifier decides.
        ProjectLifecycleNotifier.addProjectLifecycleListener(listener);
    }

    public static void unregisterLifecycleListener(IProjectLifecycleListener listener) {
        ProjectLifecycleNotifier.removeProjectLifecycleListener(listener);
    }
}
