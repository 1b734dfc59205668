/*
 * Cell editing support that lets the authority of a user authorization be changed through a
 * read-only combo box. setPossibleRights must be called first. It fixes the list of offered kinds,
 * whose list position is the combo index used by getValue and setValue. Editing is allowed only if
 * a database connection is found and the root project grants ADMIN. setValue reloads the
 * authorization in a new session and commits the new kind. When requireAdmin is set and the kind
 * is being lowered from admin, it refuses to remove the last admin and asks for confirmation when
 * the user demotes themself. The section is refreshed only after a commit.
 */
package de.vw.exam.client.report.manager.userrights;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Userauthorization;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IEntity;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.tabbed.ISection;

public class AuthorizationKindChooserEditingSupport extends EditingSupport
{
	private final TableViewer viewer;
	private final ISection section;
	private IReportProject project = null;
	/**
	 * Parallel to possibleRightNames: index i of the combo stands for possibleRights.get(i).
	 */
	private List<AuthorizationKind> possibleRights;
	private String[] possibleRightNames;
	/**
	 * When true, a change away from ADMIN is checked so the project keeps at least one admin.
	 */
	private boolean requireAdmin;

	public AuthorizationKindChooserEditingSupport(final TableViewer viewer,
			final ISection section)
	{
		super(viewer);
		this.viewer = viewer;
		this.section = section;
	}

	public void setProject(final IReportProject project)
	{
		this.project = project;
	}

	public void setPossibleRights(final List<AuthorizationKind> newPossibleRights,
			final boolean newRequireAdmin)
	{
		this.possibleRights = newPossibleRights;
		// Builds the display names in list order, so a list [READ_WRITE, ADMIN] yields the names
		// of those two kinds at indices 0 and 1.
		this.possibleRightNames = new String[newPossibleRights.size()];
		for (int i = 0; i < newPossibleRights.size(); i++)
		{
			this.possibleRightNames[i] = newPossibleRights.get(i).getName();
		}
		this.requireAdmin = newRequireAdmin;
	}

	@Override
	protected boolean canEdit(final Object element)
	{
		// The connection comes from the project if one is set, otherwise from the element itself;
		// with neither, the cell is not editable.
		DbConnection connection = null;
		if (this.project != null)
		{
			connection = DbFactory.getDbConnection(this.project.convert());
		}
		if ((connection == null) && (element instanceof IEntity))
		{
			connection = ((IEntity) element).getDbConnection();
		}
		if (connection == null)
		{
			return false;
		}

		// fetch root project:
		final DbSession session = connection.createSession();
		session.beginTransaction();
		session.setAutoFlushAtCommit(false);
		try
		{
			final Project root = ProjectHome.getRootProject(session);
			// Only a user who has ADMIN on the root project may edit authorities.
			final boolean userWasAlreadyAdministrator = root.hasRightsTo(AuthorizationKind.ADMIN);
			if (!userWasAlreadyAdministrator)
			{
				return false;
			}
		} finally
		{
			// make changes effective and commit transaction:
			session.commitTransaction();
		}

		return true;
	}

	@Override
	protected CellEditor getCellEditor(final Object element)
	{
		// there is no default editor; we have to create and supply one:
		return new ComboBoxCellEditor(this.viewer.getTable(), this.possibleRightNames, SWT.READ_ONLY);
	}

	@Override
	protected Object getValue(final Object element)
	{
		final Userauthorization authorization = (Userauthorization) element;
		// indexOf gives -1 for a kind missing from the list; setValue ignores such indices.
		return this.possibleRights.indexOf(authorization.getAuthority());
	}

	@Override
	protected void setValue(final Object element,
			final Object value)
	{
		Userauthorization authorization = (Userauthorization) element;
		AuthorizationKind newAuthority = null;
		final int i = (Integer) value;
		// Indices outside 0..size-1 (for example -1) change nothing and trigger no refresh.
		if ((i >= 0) && (i < this.possibleRights.size()))
		{
			newAuthority = this.possibleRights.get(i);
			// Requires setProject to have been called, because the connection is always taken from
			// the project here.
			final DbSession session = DbFactory.getDbConnection(this.project.convert()).createSession();
			session.setAutoCloseAtCommit(false);
			try
			{
				session.beginTransaction();
				// Reloading ties the authorization to this session, so setAuthority is saved by
				// the commit.
				authorization = authorization.reload(session);
				// Returning here skips the commit; finally still closes the session.
				if (authorization.getAuthority() == newAuthority)
				{
					// everything ok; we have nothing to do
					return;
				}

				if (this.requireAdmin && (newAuthority != AuthorizationKind.ADMIN))
				{
					// ensure that another user has admin rights:
					final Project root = authorization.getProject();
					boolean foundOtherAdmin = false;
					// Looks for an ADMIN authorization other than the edited one. For example, if
					// only A is ADMIN and A is set to READ_WRITE, none is found and the change is
					// refused.
					for (final Userauthorization auth : root.getUserauthorization())
					{
						if (!authorization.equals(auth) && (auth.getAuthority() == AuthorizationKind.ADMIN))
						{
							foundOtherAdmin = true;
							break;
						}
					}

					final Shell shell = this.viewer.getControl().getShell();
					if (!foundOtherAdmin)
					{
						PropertyUtilities.tellAtLeastOneAdminIsRequired(shell);
						// nothing to do
						return;
					}
					// The new authority is applied before hasRightsTo is called, so the check sees
					// the state after the change.
					authorization.setAuthority(newAuthority);

					final boolean userIsStillAdministrator = root.hasRightsTo(AuthorizationKind.ADMIN);

					if (!userIsStillAdministrator)
					{
						// user asked to remove his admin rights:
						// ask if he is really sure:
						if (PropertyUtilities.askRemovingAdminRights(shell) != SWT.OK)
						{
							// user decided to stay admin
							return;
						}
					}
				} else
				{
					authorization.setAuthority(newAuthority);
				}
				// make changes effective and commit transaction:
				session.commitTransaction();
			} finally
			{
				// make sure we close the session,
				// whatever happens (we could return in the if above ...)
				session.close();
			}

			// refresh view:
			this.section.refresh();
		}
	}
}
