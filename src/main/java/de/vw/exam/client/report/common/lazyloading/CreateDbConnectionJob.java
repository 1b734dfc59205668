/*
 * Runs a single DbFactory.createDbConnection call as an Eclipse Job, so the connect happens in the
 * background and uses the job's progress monitor.
 */
package de.vw.exam.client.report.common.lazyloading;

import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;

/**
 * Connects a report project to its database. The job ends with the connection's status, so a
 * failed connect is reported to the user.
 */
public class CreateDbConnectionJob extends Job {

    private final IProject project;

    /**
     * @param project
     *            the (open) report project to connect
     */
    public CreateDbConnectionJob(IProject project) {
        // The project name goes into the job name, so a project must be given; a null project
        // fails here on getName.
        super("Connecting report project " + project.getName());
        this.project = project;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // An empty Properties object is passed, so this job adds no settings of its own to the
        // connect.
        DbConnection connection = DbFactory.createDbConnection(project, new Properties(), monitor);
        // A null connection still ends the job as OK; only a connection that reports an error
        // turns into a failed job status.
        if (connection != null && connection.isInError()) {
            return connection.getStatus();
        }
        return Status.OK_STATUS;
    }
}
