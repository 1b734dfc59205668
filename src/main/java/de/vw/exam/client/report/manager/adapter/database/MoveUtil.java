package de.vw.exam.client.report.manager.adapter.database;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.util.CopyUtil;
import de.vw.exam.client.report.manager.api.adapter.IDatabaseManagerAdapter;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.util.log.Log;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Helper class performing a db move operation. Overrides some methods which are
 * used by the <code>CopyUtil</code> superclass.
 * 
 */
public class MoveUtil extends CopyUtil {

	/**
	 * Sets the action name.
	 */
	public MoveUtil() {
		// Labels this instance's inherited CopyUtil behavior as a move.
		action = "Move";
	}

	/**
	 * Special behavior for moving projects: Deletes the source on success and
	 * logs a warning in case of errors.
	 * 
	 * @param source
	 *            The source project.
	 * @param dest
	 *            The destination project.
	 * @return <code>true</code> in case of success, <code>false</code> in case
	 *         errors occured.
	 * @param monitor
	 */
	public boolean copyProject(Project source, Project dest, SubMonitor monitor) {
		// The source tree is deleted only when the whole copy reports success. After a partial
		// failure both trees stay in place so the result can be checked by hand.
		boolean success = super.copyProject(source, dest, monitor);
		if (success) {
			deleteSource(source, source.getName());
		} else {
			Log.logger(this)
					.warn("There were errors moving project '" + source.getName() + "'. Thus, the source project "
							+ "has not been deleted. Please review the result of the operation and delete the sources "
							+ "manually or try to execute the operation again.");
		}
		return success;
	}

	/**
	 * Unloads the source report, then imports the report with the super class
	 * behavior and then deletes the source (from db and viewer if necessary).
	 * 
	 * @param source
	 *            The source report.
	 * @param destProject
	 *            The destination project.
	 * @param monitor
	 *            The operation progress monitor.
	 * @return The destination <code>Report</code> instance.
	 * @throws Exception
	 */
	public Report importReport(Report source, Project destProject, SubMonitor monitor) throws Exception {
		// The source is closed in the explorer first, because it is deleted at the end of this
		// method.
		ReportExplorerManager.getInstance().closeReport(source);
		Report destReport = super.importReport(source, destProject, monitor);
		// Unlike copyProject, the source report is deleted whenever the import returns normally.
		// An exception from the import skips the delete.
		deleteSource(source, source.getName());
		return destReport;
	}

	/**
	 * Sets the datarepository link on the target report dependent on the specific
	 * behavior, in this case the source link is just reassigned.
	 * 
	 * @param entity
	 *            The destination report.
	 * @param link
	 *            The link.
	 */
	protected void setDatarepositoryLink(Report entity, String link) {
		// A move reuses the source link unchanged, since the source entity is deleted afterwards.
		entity.setDatarepositoryLink(link);
	}

	/**
	 * Deletes the source of a move operation.
	 * 
	 * @param source
	 *            The source.
	 * @param entityName
	 *            The name for log messages.
	 */
	private void deleteSource(ReportModelEntity source, String entityName) {
		try {
			// The delete goes through the adapter registered for the source's runtime type, so
			// projects and reports each use their own delete logic.
			IDatabaseManagerAdapter adapter = Platform.getAdapterManager()
					.getAdapter(source, IDatabaseManagerAdapter.class);
			adapter.delete(source);
			// The inherited progress monitor may be null when no progress is shown.
			if (progress != null) {
				progress.worked(1);
			}
		} catch (Exception e) {
			// A failed delete is only logged. The destination copy stays, and callers still see
			// the move as successful.
			Log.logger(this).error("Could not delete source report '" + entityName + "'", e);
		}
	}

}
