package de.vw.exam.client.report.manager.adapter.database;

import de.vw.exam.client.report.datamodel.EnhancedReportDataModelPlugin;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.util.CopyUtil;
import de.vw.exam.client.report.manager.adapter.reportexplorer.WorkbenchProjectReportExplorerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IDatabaseManagerAdapter;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IEntity;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Defines the adapter for all move and copy operations on a project entity.
 * 
 */
public class WorkbenchProjectDatabaseManagerAdapter extends WorkbenchProjectReportExplorerAdapter implements
		IDatabaseManagerAdapter {

	/**
	 * {@link IDatabaseManagerAdapter#canMove(Object, Object)}.
	 */
	public boolean canMove(Object destination, Object source) {
		// Dropping an entity onto itself is always refused. The destination must be a non-null
		// IReportProject.
		if (destination.equals(source)) {
			return false;
		}

		IProject project = ((IReportProject) destination).convert();
		// Only an open workspace project can provide a database connection.
		if (!ProjectHelper.isOpen(project)) {
			return false;
		}

		DbConnection connection = null;
		try {
			// Any throwable while getting the connection refuses the move instead of reaching the
			// caller.
			connection = DbFactory.getDbConnection(project);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		if (connection == null || connection.isInError()) {
			return false;
		} else {
			DbSession session = connection.createSession();
			session.setAutoFlushAtCommit(false);
			
			try {
				session.beginTransaction();
				// The destination is the root project of the workspace database, so write rights
				// on that root are required.
				Project p = ProjectHome.getRootProject(session);
				
				if (!p.hasRightsTo(AuthorizationKind.READ_WRITE)) {
					return false;
				}
				session.commitTransaction();
				
				
			} finally {
				// Closing in finally also releases the session on the early return.
				session.close();
				session = null;
			}
			

			// A move needs write rights on the source, because the source leaves its old place.
			if (source instanceof ReportModelEntity
					&& !((ReportModelEntity) source).hasRightsTo(AuthorizationKind.READ_WRITE)) {
				return false;
			}

			if (source instanceof ReportModelEntity) {
				ReportModelEntity entity = (ReportModelEntity) source;
				// Within the same database a source that already sits directly under the root is
				// refused, since the move would leave it where it is. A source from another
				// database is always allowed.
				if (entity.getDbConnection().equals(connection)) {
					session = connection.createSession();
					session.setAutoFlushAtCommit(false);
					try {
						session.beginTransaction();
						entity = entity.reload(session);
						IEntity parent = null;
						if (entity instanceof Project) {
							parent = ((Project) entity).getParent();
						} 
						if (entity instanceof Report) {
							parent = ((Report) entity).getProject();
						}
						// An entity without a parent, such as a root project, cannot be moved.
						if (parent == null) {
							return false;
						}
						else if (parent.equals(ProjectHome.getRootProject(session))) {
							session.commitTransaction();
							return false;
						} else {
							session.commitTransaction();
							return true;
						}
					} finally {
						session.close();
					}
				} else {
					return true;
				}
			}

			// Sources that are not ReportModelEntity instances are refused.
			return false;
		}
	}

	/**
	 * {@link IDatabaseManagerAdapter#canCopy(Object, Object)}.
	 */
	public boolean canCopy(Object destination, Object source) {

		// The destination must be an open workspace project whose connection can be obtained and
		// is not in error.
		IProject project = ((IReportProject) destination).convert();
		if (!ProjectHelper.isOpen(project)) {
			return false;
		}

		DbConnection connection = null;
		try {
			connection = DbFactory.getDbConnection(project);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		
		if (connection == null || connection.isInError()) {
			return false;
		}

		DbSession session = connection.createSession();
		session.setAutoFlushAtCommit(false);
		try {
			session.beginTransaction();
			Project p = ProjectHome.getRootProject(session);
			session.commitTransaction();
			
			// A copy needs write rights on the destination root project.
			if (!p.hasRightsTo(AuthorizationKind.READ_WRITE)) {
				return false;
			}
		} finally {
			session.close();
			session = null;
		}
		
		if (source instanceof ReportModelEntity) {
			// Read rights on the source are enough, and there is no parent check, so a copy into
			// the same root is allowed.
			if (((ReportModelEntity) source).hasRightsTo(AuthorizationKind.READ)) {
				return true;
			}
		}

		return false;
	}

	public void move(Object item, Object child, SubMonitor progress) {

		IProject workspaceProject = ((IReportProject) item).convert();
		if (!ProjectHelper.isOpen(workspaceProject)) {
			return;
		}

		// Unlike canMove, an exception from getDbConnection reaches the caller here.
		DbConnection connection = DbFactory.getDbConnection(workspaceProject);
		if (connection == null || connection.isInError()) {
			String message = "Move failed. Unable to acquire database connection.";
			Log.logger(this).error(message);
		} else {
			DbSession session = connection.createSession();
			try {
				session.beginTransaction();
				// The helpers re-parent entities in this session through
				// destination.getDbSession(), so this commit persists same-database moves.
				Project destination = EnhancedReportDataModelPlugin.getDefault().getRootProject(workspaceProject,
						session);


				if (child instanceof Report) {
					Report source = (Report) child;
					moveReport(destination, source, progress);
				} else if (child instanceof Project) {
					Project source = (Project) child;
					moveProject(destination, source, progress);
				}



				session.commitTransaction();
			} catch (CoreException e) {
				Log.logger(this).error(e.getMessage(), e);
			} finally {
				session.close();
			}
		}
	}

	/**
	 * Moves the report from source project to destination project and updates
	 * the workbench model.
	 * 
	 * @param destination
	 *            The destination project
	 * @param source
	 *            The source report.
	 * @param progress
	 *            The progress monitor.
	 */
	private static void moveReport(Project destination, Report source, SubMonitor progress) {
		if (source.getDbConnection().equals(destination.getDbConnection())) {
			// The source is reloaded into the destination's session so both sides of the
			// re-parenting belong to one transaction.
			Report report = source.reload(destination.getDbSession());
			report.getProject().removeReport(report);
			destination.addReport(report);
		} else {
			try {
				// Across databases, MoveUtil copies the report and deletes the source. Failures
				// are only logged.
				new MoveUtil().importReport(source, destination, progress);
			} catch (Exception e) {
				Log.logger(WorkbenchProjectDatabaseManagerAdapter.class).error(e);
			}
		}

	}

	/**
	 * Moves the project from the source project to the destination project and
	 * updates the viewer.
	 * 
	 * A move operation is only possible, if none of the participating
	 * subprojects has less than write access rights.
	 * 
	 * @param destination
	 *            The <code>Project</code> instance representing the destination
	 *            project.
	 * @param source
	 *            The <code>Project</code> instance representing the source
	 *            project.
	 * @param progress
	 *            The progress monitor.
	 */
	private void moveProject(Project destination, Project source, SubMonitor progress) {
		try {
			// The rights check uses its own session and runs before any change, so missing rights
			// leave both sides untouched.
			checkMove(source);
			if (source.getDbConnection().equals(destination.getDbConnection())) {
				Project project = source.reload(destination.getDbSession());
				project.getParent().removeChild(project);
				destination.addChild(project);
			} else {
				// MoveUtil deletes the source only when the whole copy succeeded.
				new MoveUtil().copyProject(source, destination, progress);
			}
		} catch (Exception e) {
			String message = "Could not move project \"" + source.getName() + "\". " + e.getMessage();
			Log.logger(this).error(message, e);
		}
	}

	public void copy(Object item, Object child, SubMonitor progress) {
		IProject workspaceProject = ((IReportProject) item).convert();
		if (!ProjectHelper.isOpen(workspaceProject)) {
			return;
		}

		DbConnection connection = DbFactory.getDbConnection(workspaceProject);
		if (connection == null || connection.isInError()) {
			String message = "Copy failed. Unable to acquire database connection.";
			Log.logger(this).error(message);
		} else {
			DbSession session = connection.createSession();
			session.setAutoFlushAtCommit(false);
			try {
				session.beginTransaction();
				Project root = EnhancedReportDataModelPlugin.getDefault().getRootProject(workspaceProject, session);
				if (child instanceof Report) {
					Report source = (Report) child;
					copyReport(root, source, progress);
				} else if (child instanceof Project) {
					Project source = (Project) child;
					// This copyProject takes the destination first, the reverse of
					// ProjectDatabaseManagerAdapter.copyProject.
					copyProject(root, source, progress);
				}
				session.commitTransaction();
			} catch (CoreException e) {
				Log.logger(this).error(e.getMessage(), e);
			} finally {
				session.close();
			}
		}
	}

	/**
	 * Copies the source report to the destination project. The target report
	 * will be based on the following source report (see {@link CopyUtil})
	 * 
	 * 
	 * @param destination
	 *            The destination project.
	 * @param source
	 *            The source report.
	 * @param progress
	 *            The progress monitor.
	 */
	private static void copyReport(Project destination, Report source, SubMonitor progress) {
		try {
			new CopyUtil().importReport(source, destination, progress);
		} catch (Exception e) {
			Log.logger(WorkbenchProjectDatabaseManagerAdapter.class).error(e);
		}
	}

	/**
	 * Copies the project to some destination. During the copy operation all
	 * participating projects must grant a least read access rights. The
	 * operation itself is safe operation, therefore there need none of the
	 * participating entries have write access rights.
	 * 
	 * @param destination
	 *            The destination project.
	 * @param source
	 *            The source project.
	 * @param progress
	 *            The progress monitor, <code>null</code> may be provided in
	 *            case no progress information must be displayed.
	 */
	private void copyProject(Project destination, Project source, SubMonitor progress) {
		try {
			// Read rights are checked across the whole subtree before anything is copied.
			checkCopy(source);
			new CopyUtil().copyProject(source, destination, progress);
		} catch (Exception e) {
			String message = "Could not copy project \"" + source.getName() + "\". " + e.getMessage();
			Log.logger(this).error(message, e);
		}
	}

	/**
	 * Checks, whether the project and all its children grant write access
	 * permissions.
	 * 
	 * @param project
	 *            The project to check.
	 * @throws Exception
	 *             in case of negatives.
	 */
	private void checkMove(Project project) throws Exception {
		checkOperation(project, AuthorizationKind.READ_WRITE);
	}

	/**
	 * Checks, whether the project and all its children grant read access
	 * permissions.
	 * 
	 * @param project
	 *            The project to check.
	 * @throws Exception
	 *             in case of negatives.
	 */
	private void checkCopy(Project project) throws Exception {
		checkOperation(project, AuthorizationKind.READ);
	}

	/**
	 * Checks whether the subtree of the project grants at least the given set of
	 * requested rights.
	 * 
	 * @param project
	 *            The <code>Project</code> to check.
	 * @param kind
	 *            The set of access rights that the project must provide.
	 * @throws Exception
	 *             in case of access restrictions.
	 */
	private void checkOperation(Project project, AuthorizationKind kind) throws Exception {
		
		
		// The check uses its own session on the project's connection. The commit in finally runs
		// even when deepCheck throws.
		DbSession session = project.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		try {
			session.beginTransaction();

			Project proj = project.reload(session);
			deepCheck(proj, kind);
			
		} finally {
			session.commitTransaction();
		}
	}

	/**
	 * Performs a recursive check on the given project, whether the restricted
	 * access rights are granted.
	 * 
	 * @param project
	 *            The root project to check.
	 * @param kind
	 *            The restriction enumeration value.
	 * @throws Exception
	 *             in case of access restrictions.
	 */
	private void deepCheck(Project project, AuthorizationKind kind) throws Exception {
		
		// Parents are checked before their children, so the message names the first project found
		// that lacks the rights.
		if (!project.hasRightsTo(kind)) {
			throw new Exception("Insufficent rights to subproject \"" + project.getName() + "\".");
		}

		for (Project p : project.getChildren()) {
			deepCheck(p, kind);
		}

	}

	/**
	 * {@link IDatabaseManagerAdapter#getCutImageKey(Object)}.
	 */
	@Override
	public String getCutImageKey(Object object) {
		// Workbench projects use their normal icon as the cut icon.
		return getImageKey(object);
	}
	
}
