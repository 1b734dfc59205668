package de.vw.exam.client.report.manager.adapter.database;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.util.CopyUtil;
import de.vw.exam.client.report.manager.adapter.reportexplorer.ProjectReportExplorerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IDatabaseManagerAdapter;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.SubMonitor;

/**
 * The database manager adapter for <code>Project</code> instances.
 * 
 */
public class ProjectDatabaseManagerAdapter extends ProjectReportExplorerAdapter implements IDatabaseManagerAdapter {

	/**
	 * {@link IDatabaseManagerAdapter#canMove(Object, Object)}.
	 */
	public boolean canMove(Object destination, Object source) {
		// Dropping an entity onto itself is always refused. The destination must not be null.
		if (destination.equals(source)) {
			return false;
		}

		// The destination must be a Project, or the cast throws. A move needs write rights on it.
		Project destinationProject = (Project) destination;
		if (!destinationProject.hasRightsTo(AuthorizationKind.READ_WRITE)) {
			return false;
		}

		if (source instanceof ReportModelEntity) {
			
			ReportModelEntity entity = (ReportModelEntity) source;
			// A move also needs write rights on the source, because the source leaves its old
			// place. canCopy asks only for read rights.
			if (!entity.hasRightsTo(AuthorizationKind.READ_WRITE)) {
				return false;
			}

			if (source instanceof Project) {
				Project sourceProject = (Project) source;

				// Containment only matters within one database. Across connections the project is
				// copied into the destination, so no cycle can arise.
				DbConnection sourceDbConnection = sourceProject.getDbConnection();
				if (sourceDbConnection.equals(destinationProject.getDbConnection())) {

					// The session closes itself at commit, which the finally block always reaches.
					DbSession session = sourceDbConnection.createSession();
					session.setAutoFlushAtCommit(false);
					session.setAutoCloseAtCommit(true);
					session.beginTransaction();
					try {
						sourceProject = sourceProject.reload(session);
						// Moving a project into its current parent would change nothing, so it is
						// refused.
						if (destinationProject.equals(sourceProject.getParent())) {
							return false;
						}
						// A project may not move into its own subtree, or it would become its own
						// ancestor.
						return !isChildProject(sourceProject, destinationProject);
					} finally {
						session.commitTransaction();
					}

				} else {
					return true;
				}

			} else {
				return true;
			}
		} 
		// Sources that are not ReportModelEntity instances are refused.
		return false;
	}

	/**
	 * {@link IDatabaseManagerAdapter#canCopy(Object, Object)}.
	 */
	public boolean canCopy(Object destination, Object source) {
		if (destination.equals(source)) {
			return false;
		}

		Project destinationProject = (Project) destination;
		if (!destinationProject.hasRightsTo(AuthorizationKind.READ_WRITE)) {
			return false;
		}

		if (source instanceof ReportModelEntity) {
			
			ReportModelEntity entity = (ReportModelEntity) source;
			// A copy leaves the source unchanged, so read rights on it are enough.
			if (!entity.hasRightsTo(AuthorizationKind.READ)) {
				return false;
			}
			
			if (source instanceof Project) {
				Project sourceProject = (Project) source;
				DbConnection sourceDbConnection = sourceProject.getDbConnection();
				if (sourceDbConnection.equals(destinationProject.getDbConnection())) {
					
					DbSession session = sourceDbConnection.createSession();
					session.setAutoFlushAtCommit(false);
					session.setAutoCloseAtCommit(true);
					try {
						session.beginTransaction();
						sourceProject = sourceProject.reload(session);
						// Unlike canMove, the current parent is an allowed destination for a copy.
						return !isChildProject(sourceProject, destinationProject);
					} finally {
						session.commitTransaction();
					}

				} else {
					return true;
				}
				
			} else {
				return true;
			}
		} 
		return false;
	}

	/**
	 * Returns, whether one project is moved to one of its own subprojects or
	 * copied into its own subprojects.
	 * 
	 * @param source
	 *            The source project.
	 * @param destination
	 *            The destination project.
	 * @return <code>true</code> if source and destination have a containment
	 *         relation, <code>false</code> if not.
	 */
	private boolean isChildProject(Project source, Project destination) {
		// Depth-first walk over all descendants. Example: for A with child B and grandchild C,
		// isChildProject(A, C) is true via B. A project without children yields false. The walk
		// relies on the hierarchy having no cycles.
		Set<Project> children = source.getChildren();
		for (Iterator<Project> iterator = children.iterator(); iterator.hasNext();) {
			Project p = iterator.next();
			if (p.equals(destination) || isChildProject(p, destination)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the write rights to project and all its subprojects (deep
	 * check) are granted.
	 * 
	 * @param source
	 *            The project.
	 * @throws Exception
	 *             if the user has insufficient write rights to at least one
	 *             project.
	 */
	private void checkMove(Project source) throws Exception {
		checkOperation(source, AuthorizationKind.READ_WRITE);
	}

	/**
	 * Checks whether read rights to project and all its subprojects (deep check)
	 * are granted.
	 * 
	 * @param source
	 *            The project.
	 * @throws Exception
	 *             if the user has insufficient read rights to at least one
	 *             project.
	 */
	private void checkCopy(Project source) throws Exception {
		checkOperation(source, AuthorizationKind.READ);
	}

	/**
	 * {@link IDatabaseManagerAdapter#move(Object, Object, SubMonitor)}.
	 */
	public void move(Object item, Object child, SubMonitor progress) {
		// The same rules as canMove apply. A forbidden move throws instead of doing nothing.
		if (!canMove(item, child)) {
			throw new IllegalArgumentException("Move operation would violate database constraints. Aborting");
		}
		
		Project destinationProject = (Project) item;
		DbSession session = destinationProject.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false);
		try {
			session.beginTransaction();
			// The destination is reloaded so the helpers work on an instance attached to this
			// session, which the finally block commits.
			destinationProject = destinationProject.reload(session);
			if (child instanceof Report) {
				Report report = (Report) child;
				moveReport(destinationProject, report, progress);
			} else if (child instanceof Project) {
				Project project = (Project) child;
				moveProject(destinationProject, project, progress);
			}
		} finally {
			session.commitTransaction();
		}
	}

	/**
	 * Moves the report from source project to destination project and updates
	 * the workbench model.
	 * 
	 * @param dest
	 *            The destination project
	 * @param source
	 *            The source report.
	 * @param progress
	 *            The progress monitor.
	 */
	@SuppressWarnings("deprecation")
	private static void moveReport(Project dest, Report source, SubMonitor progress) {
		DbSession s = source.getDbConnection().createSession();
		// Auto close is off because the finally block closes the session, including when an
		// exception skips the commit.
		s.setAutoCloseAtCommit(false);
		s.beginTransaction();
		try {
			Report report = source.reload(s);

			// Within one database the report is only re-parented. Across databases, MoveUtil
			// copies it and then deletes the source.
			if (report.getDbConnection().equals(dest.getDbConnection())) {
				report.getProject().removeReport(report);
				dest.addReport(report);
			} else {
				new MoveUtil().importReport(source, dest, progress);
			}
			s.commitTransaction();
		} catch (Exception e) {
			// Errors are logged and swallowed, so the caller is not told that the move failed.
			Log.logger(ProjectDatabaseManagerAdapter.class).error(e);
		} finally {
			s.close();
		}
	}

	/**
	 * Moves the project from the source project to the destination project and
	 * updates the viewer.
	 * 
	 * A move operation is only possible, if none of the participating
	 * subprojects has less than write access rights.
	 * 
	 * @param dest
	 *            The <code>Project</code> instance representing the destination
	 *            project.
	 * @param source
	 *            The <code>Project</code> instance representing the source
	 *            project.
	 * @param progress
	 *            The progress monitor.
	 */
	private void moveProject(Project dest, Project source, SubMonitor progress) {
		DbSession s = source.getDbConnection().createSession();
		s.setAutoCloseAtCommit(false);
		s.beginTransaction();
		try {
			Project project = source.reload(s);
			// Every project in the subtree must grant write rights, otherwise this throws before
			// anything is changed.
			checkMove(project);
			if (project.getDbConnection().equals(dest.getDbConnection())) {
				project.getParent().removeChild(project);
				dest.addChild(project);
			} else {
				// Across databases, MoveUtil deletes the source only if the whole copy succeeded.
				new MoveUtil().copyProject(source, dest, progress);
			}
			s.commitTransaction();
		} catch (Exception e) {
			String message = "Could not move project \"" + source.getName() + "\". ";
			Log.logger(this).error(message + e.getMessage(), e);
		} finally {
			s.close();
		}
	}

	/**
	 * {@link IDatabaseManagerAdapter#copy(Object, Object, SubMonitor)}.
	 */
	public void copy(Object item, Object child, SubMonitor progress) {
		if (!canCopy(item, child)) {
			throw new IllegalArgumentException("Copy operation would violate database constraints. Aborting");
		}
		Project destinationProject = (Project) item;
		if (child instanceof Report) {
			Report report = (Report) child;
			copyReport(destinationProject, report, progress);
		} else if (child instanceof Project) {
			Project project = (Project) child;
			// This copyProject takes the source first and the destination second.
			copyProject(project, destinationProject, progress);
		}
	}

	/**
	 * Copies the source project to the destination project.
	 * 
	 * @param source
	 *            The source project.
	 * @param dest
	 *            The destination project.
	 * @param progress
	 *            The progress monitor. <code>null</code> may be provided in case
	 *            no progress information must be displayed.
	 * @return <code>true</code> if successful, <code>false</code> if errors
	 *         occurred.
	 */
	private boolean copyProject(Project source, Project dest, SubMonitor progress) {
		try {
			// Every project in the source subtree needs read rights before anything is copied.
			checkCopy(source);
			boolean success = new CopyUtil().copyProject(source, dest, progress);
			return success;
		} catch (Exception e) {
			String message = "Could not copy project \"" + source.getName() + "\". ";
			Log.logger(this).error(message + e.getMessage(), e);
		}
		return false;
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
			Log.logger(ProjectDatabaseManagerAdapter.class).error(e);
		}
	}

	/**
	 * {@link IDatabaseManagerAdapter#getCutImageKey(Object)}.
	 */
	@Override
	public String getCutImageKey(Object object) {
		// All projects share one cut icon.
		return "icons/obj16/dbProject_cut.gif";
	}

}
