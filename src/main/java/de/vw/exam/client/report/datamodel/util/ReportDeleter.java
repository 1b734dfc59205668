/*
 * Deletes a report in a fresh session, then sends its id to the listeners kept in one static list
 * shared by all callers. Listeners register through addListener, and each successful delete call
 * notifies all of them in registration order.
 */
package de.vw.exam.client.report.datamodel.util;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Deletes reports with everything below them and tells the registered
 * {@link IReportDeleteListener}s about each deleted report.
 */
public final class ReportDeleter {

    /**
     * A copy-on-write list lets listeners register while a notification loop runs, because the
     * loop iterates over a snapshot.
     */
    private static final CopyOnWriteArrayList<IReportDeleteListener> LISTENERS =
            new CopyOnWriteArrayList<IReportDeleteListener>();

    private ReportDeleter() {
    }

    /**
     * Registers a listener (once) for all later deletions.
     */
    public static void addListener(IReportDeleteListener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    /**
     * Deletes the report (groups, tests, subtests, metadata, measurements, attachments, ...) in a
     * session and transaction of its own, then notifies the listeners with its id. A failure is
     * logged, the transaction rolled back and no listener notified.
     *
     * @param report the report to delete, from any session
     */
    public static void delete(Report report) {
        // The id is read up front because listeners receive it after the entity has been deleted.
        Long id = report.getId();
        DbSession session = report.getDbConnection().createSession();
        session.setAutoCloseAtCommit(false);
        try {
            session.beginTransaction();
            Report reloaded = report.reload(session);
            // If the report no longer exists in this database, nothing is deleted, but the commit
            // still runs and the listeners are still notified.
            if (reloaded != null) {
                Project project = reloaded.getProject();
                if (project != null) {
                    project.removeReport(reloaded);
                }
                session.delete(reloaded);
            }
            session.commitTransaction();
        } catch (RuntimeException e) {
            Log.logger(ReportDeleter.class).error("Could not delete report '" + report.getName() + "'", e);
            return;
        } finally {
            session.close();
        }
        for (IReportDeleteListener listener : LISTENERS) {
            listener.delete(id);
        }
    }
}
