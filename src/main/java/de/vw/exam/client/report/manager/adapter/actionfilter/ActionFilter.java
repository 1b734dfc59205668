/*
 * Answers the workbench's attribute tests for report projects and reports: connection state, open
 * or closed state, presence of replay data and collection status. testAttribute picks a branch by
 * attribute name and casts the target only when it has the expected type. Unknown names and
 * mismatched targets fall through to false. Only the replay-data test opens its own database
 * session.
 */
package de.vw.exam.client.report.manager.adapter.actionfilter;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IActionFilter;

/**
 * Defines this viewers action filter.<br>
 * Supported attributes: 'isConnected' (true or false), 'isProjectOpen',
 * 'isProjectClosed', 'hasReplayData' and 'isReportCollection'.
 * 'isConnected' evaluates if a workspace project is a ReportWorkbenchProject
 * instance and if said project provides an open db connection.
 * 
 */
public class ActionFilter implements IActionFilter {

	/**
	 * Attribute names matched in testAttribute; calling equals on the constant means a null name
	 * simply matches nothing.
	 */
	protected static final String IS_CONNECTED = "isConnected";
	protected static final String IS_PROJECT_OPEN = "isProjectOpen";
	protected static final String IS_PROJECT_CLOSED = "isProjectClosed";
	protected static final String HAS_REPLAYDATA = "hasReplayData";
	protected static final String IS_REPORT_COLLECTION = "isReportCollection";

	/**
	 * {@link IActionFilter#testAttribute(Object, String, String)}.
	 * 
	 */
	@SuppressWarnings("deprecation")
	public boolean testAttribute(Object target, String name, String value) {

		if (IS_CONNECTED.equals(name)) {
			if (target instanceof IReportProject) {
				IProject project = ((IReportProject) target).convert();
				if (!ProjectHelper.isOpen(project)) {
					// A closed project counts as disconnected, so only the value "false" matches.
					return value.equals("false");
				}
				try {
					DbConnection connection = DbFactory.getDbConnection(project);
					// A null or errored connection also counts as disconnected; an open, healthy
					// connection matches only "true".
					if (connection == null || connection.isInError()) {
						return value.equals("false");
					} else {
						return value.equals("true");
					}
				} catch (Exception e) {
					// Any failure while obtaining the connection answers false for both "true" and
					// "false".
					return false;
				}
			} else {
				return false;
			}
		} else if (IS_PROJECT_OPEN.equals(name)) {
			if (target instanceof IReportProject) {
				IProject project = ((IReportProject) target).convert();
				// The value argument is ignored here and in the closed test; the result is the
				// project state itself.
				return ProjectHelper.isOpen(project);
			}
		} else if (IS_PROJECT_CLOSED.equals(name)) {
			if (target instanceof IReportProject) {
				IProject project = ((IReportProject) target).convert();
				return !ProjectHelper.isOpen(project);
			}
		} else if (HAS_REPLAYDATA.equals(name)) {
			if (target instanceof Report) {
				Report report = (Report) target;
				// The report is reloaded in a fresh session with auto flush off before its teach
				// data is read.
				DbSession session = report.getDbConnection().createSession();
				session.setAutoFlushAtCommit(false);
				session.beginTransaction();
				
				try {
					report = report.reload(session);
					return report != null && report.getTeachData() != null;
				} finally {
					// Committing in finally ends the transaction even when reload throws; the
					// result computed above is still returned.
					session.commitTransaction();
				}
				
			}
		} else if (IS_REPORT_COLLECTION.equals(name)) {
			if (target instanceof Report) {
				return ((Report) target).isCollection();
			}
		}

		// Reached for unknown names and for targets of the wrong type.
		return false;
	}

}
