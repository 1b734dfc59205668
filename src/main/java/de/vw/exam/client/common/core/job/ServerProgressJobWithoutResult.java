/*
 * Wraps one server operation in an Eclipse job: run shows indeterminate progress, calls
 * executeOperation in the job's thread and turns a RemoteException or ExamException into an error
 * status whose message joins the job name and the cause, e.g. Export failed: timeout.
 */
package de.vw.exam.client.common.core.job;

import de.vw.exam.client.rpc.api.exception.ExamException;

import java.rmi.RemoteException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A background job that runs one operation on the modelling server and hands no result to its
 * caller. A failing server call ends the job with an error status, which the job framework shows
 * and logs.
 */
public abstract class ServerProgressJobWithoutResult extends Job {

    /**
     * @param name the job name shown in the progress view
     */
    public ServerProgressJobWithoutResult(String name) {
        super(name);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // An UNKNOWN total shows busy progress; the monitor isn't passed on, so the operation
        // can't report steps or see cancellation.
        monitor.beginTask(getName(), IProgressMonitor.UNKNOWN);
        try {
            executeOperation();
            return Status.OK_STATUS;
        } catch (RemoteException | ExamException e) {
            return new Status(IStatus.ERROR, ServerProgressJobWithoutResult.class,
                getName() + " failed: " + e.getMessage(), e);
        } finally {
            // Ends the progress on success and failure alike, including exceptions that aren't
            // caught here.
            monitor.done();
        }
    }

    /**
     * Runs the server operation in the job's thread.
     *
     * @return the operation's own return code; the job does not use it
     * @throws RemoteException if the server can't be reached
     * @throws ExamException if the server refuses or fails the operation
     */
    protected abstract int executeOperation() throws RemoteException, ExamException;
}
