/*
 * Lets the user pick users or roles that have no authorization on a project yet and grants each
 * picked one an authorization. Callers must call set (and setIsAdmin) before the button fires,
 * because widgetSelected reads the project, id, requireAdmin and isAdmin fields. A first session
 * loads the project and offers every role not already authorized in a UserRoleListSelectionDialog.
 * On OK that session is committed and replaced by a fresh one, where each chosen role is reloaded
 * and linked to the project. Finally the session is closed and the section refreshed, even on
 * cancel.
 */
package de.vw.exam.client.report.manager.userrights;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Userauthorization;
import de.vw.exam.client.report.datamodel.Userrole;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.tabbed.ISection;

public class AddUserAuthorizationSelectionAdapter extends SelectionAdapter
{
	private IReportProject project;
	private final Shell shell;
	private final ISection section;
	/**
	 * Id of the project to grant rights on; null selects the root project.
	 */
	private Long id;
	/**
	 * When true, the role returned by ProjectHome.findOrCreateUser receives ADMIN instead of
	 * READ_WRITE if it is selected.
	 */
	private boolean requireAdmin;
	/**
	 * Passed to the dialog, where it enables or greys out the "Add user..." button.
	 */
	private boolean isAdmin;
	private UserRoleListSelectionDialog dlg;

	public AddUserAuthorizationSelectionAdapter(final Shell shell, final ISection section)
	{
		super();
		this.shell = shell;
		this.section = section;
	}

	public void set(final IReportProject newProject,
			final Long newId,
			final boolean newRequireAdmin)
	{
		this.project = newProject;
		this.id = newId;
		this.requireAdmin = newRequireAdmin;
	}

	public void setIsAdmin(final boolean isAdmin)
	{
		this.isAdmin = isAdmin;
	}

	@Override
	public void widgetSelected(final SelectionEvent e)
	{
		// get database connection:
		final DbConnection connection = LazyLoadingReportProjectHelper
				.getDbConnection(this.project);
		if ((connection == null) || (connection.isInError()))
		{
			Log.logger(this).error("Cannot add user authorizations. No database connection available");
			return;
		}

		// create dialog:
		DbSession session = connection.createSession();
		// Auto flush and auto close are off, so commits here neither flush nor end the session;
		// the code closes it explicitly.
		session.setAutoFlushAtCommit(false);
		session.setAutoCloseAtCommit(false);

		try
		{
			session.beginTransaction();
			Project proj;
			if (this.id == null)
			{
				proj = ProjectHome.getRootProject(session);
			}
			else
			{
				proj = (Project) session.get(Project.class, this.id);
			}
			this.dlg = new UserRoleListSelectionDialog(this.shell, connection, proj, this.isAdmin);

			this.dlg.setMultipleSelection(true);
			this.dlg.setTitle("Select User or Role");
			this.dlg.setEmptyListMessage("All users and roles have been added already");
			this.dlg.setEmptySelectionMessage("No user selected");
			this.dlg.setHelpAvailable(false);

			// The list is edited in place: every role already authorized on the project is
			// removed. For example, roles {a, b, c} with an existing authorization for b leave a
			// and c to choose from.
			final List<Userrole> roles = ProjectHome.findUserRoles(session);

			for (final Userauthorization auth : proj.getUserauthorization())
			{
				roles.remove(auth.getUserRole());
			}

			// Looked up in the first session, before the dialog opens; null when admin is not
			// required.
			final Userrole specialRole = this.requireAdmin ?
					ProjectHome.findOrCreateUser(session) : null;

			this.dlg.setElements(roles.toArray(new Userrole[roles.size()]));
			this.dlg.setBlockOnOpen(true);
			// Blocks until the dialog is closed because of setBlockOnOpen(true).
			this.dlg.open();
			if (this.dlg.getReturnCode() == org.eclipse.jface.window.Window.OK)
			{
				// The first transaction is committed and closed before any writes. The selected
				// roles may come from sessions the dialog opened itself, so they are reloaded by
				// id in a new session.
				session.commitTransaction();
				session.close();
				session = connection.createSession();
				session.setAutoFlushAtCommit(false);
				session.setAutoCloseAtCommit(false);

				session.beginTransaction();
				for (final Object obj : this.dlg.getResult())
				{
					Userrole selectedRole = (Userrole) obj;
					selectedRole = (Userrole) session.get(Userrole.class, selectedRole.getId());
					// Names are stored lowercased, matching the lowercase comparison and creation
					// done in AddUserDialog.
					selectedRole.setName(selectedRole.getName().toLowerCase());
					session.update(selectedRole);

					// The project is re-fetched into the current session before each authorization
					// is created.
					proj = (Project) session.get(Project.class, proj.getId());

					// With specialRole null, equals is false for every selected role, so all of
					// them get READ_WRITE.
					final AuthorizationKind newRight =
							selectedRole.equals(specialRole) ?
									AuthorizationKind.ADMIN : AuthorizationKind.READ_WRITE;
					ProjectHome.createUserAuthorization(session,
							proj,
							newRight,
							selectedRole);

					// Auto flush is disabled, so each new authorization is flushed explicitly
					// before the next role is handled.
					session.flush();
				}
				session.commitTransaction();
			}
		} finally
		{
			// make sure we close the session, whatever happens
			session.close();
		}
		// refresh view:
		this.section.refresh();
	}
}
