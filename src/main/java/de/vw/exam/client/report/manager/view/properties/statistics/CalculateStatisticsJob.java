/*
 * Runs a background job that calls calculate on each statistic in a list, using one database
 * session and a single transaction for the whole list. Progress is reported per report, and
 * cancellation is checked before each one. run clears its references to the list and the
 * connection on every exit.
 */
package de.vw.exam.client.report.manager.view.properties.statistics;

import de.vw.exam.client.report.manager.api.IStatisticObject;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.hibernate.HibernateException;

public class CalculateStatisticsJob extends Job {
	
	private DbConnection connection;
	private List<IStatisticObject> reports;
	private boolean includeAdminCases;
	
	/**
	 * Constructor
	 * 
	 * @param connection the database connection
	 * @param reports the list with all reports
	 * @param includeAdminCases whether admin cases are included
	 */
	public CalculateStatisticsJob(DbConnection connection, List<IStatisticObject> reports, boolean includeAdminCases) {
		super("Calculating statistics");
		this.connection = connection;
		this.reports = reports;
		this.includeAdminCases = includeAdminCases;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Total work equals the list size, one unit per report: 20 reports give 20 ticks.
		monitor.beginTask("Calculating statistics", reports.size());
		DbSession session = connection.createSession();
		session.setAutoFlushAtCommit(false);
		try {
			session.beginTransaction();
			for (IStatisticObject statistic : reports) {
				// On cancellation, the work done so far is committed and CANCEL_STATUS is
				// returned.
				if (monitor.isCanceled()) {
					session.commitTransaction();
					return Status.CANCEL_STATUS;
				}
				monitor.subTask(statistic.getReport().getName());
				statistic.calculate(session, includeAdminCases);
				monitor.worked(1);
			}
			session.commitTransaction();
		} catch (HibernateException e) {
			// Only HibernateException is caught. It is logged, and run still returns OK_STATUS.
			Log.logger(this).error("Error calculating statistics", e);
		} finally {
			// On every path, including cancellation, the session is closed and the monitor is
			// finished.
			session.close();
			monitor.done();
			reports = null;
			connection = null;
		}
		return Status.OK_STATUS;
	}
}
