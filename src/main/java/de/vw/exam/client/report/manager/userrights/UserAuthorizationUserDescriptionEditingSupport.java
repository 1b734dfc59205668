/*
 * Cell editing support for the description of the user role behind a user authorization. canEdit
 * always allows editing. getCellEditor instead checks in a short session whether the root project
 * grants ADMIN, and returns a read-only text editor when it does not or when no connection is
 * found. setValue reloads the authorization in a new session on its project's connection, stores
 * the new description on the role, commits, and refreshes the section.
 */
package de.vw.exam.client.report.manager.userrights;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Userauthorization;
import de.vw.exam.client.report.datamodel.Userrole;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IEntity;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.ui.views.properties.tabbed.ISection;

public class UserAuthorizationUserDescriptionEditingSupport extends EditingSupport
{

	private final TableViewer viewer;
	private final ISection section;
	private IReportProject project = null;

	public UserAuthorizationUserDescriptionEditingSupport(final TableViewer viewer,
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

	@Override
	protected boolean canEdit(@SuppressWarnings("unused") final Object element)
	{
		// permissions are enforced by the cell editor's read-only style
		return true;
	}

	@Override
	protected CellEditor getCellEditor(final Object element)
	{
		// Stays false when no connection is found, giving a read-only editor.
		boolean canEdit = false;
		DbConnection connection = null;
		// The project's connection is preferred; the element's own connection is the fallback.
		if (this.project != null)
		{
			connection = DbFactory.getDbConnection(this.project.convert());
		}
		if ((connection == null) && (element instanceof IEntity))
		{
			connection = ((IEntity) element).getDbConnection();
		}
		if (connection != null)
		{
			// check user permissions:
			final DbSession session = connection.createSession();
			session.setAutoFlushAtCommit(false);
			try
			{
				session.beginTransaction();
				final Project root = ProjectHome.getRootProject(session);
				if (root.hasRightsTo(AuthorizationKind.ADMIN))
				{
					canEdit = true;
				}
			} finally
			{
				session.commitTransaction();
			}
		}

		// A fresh editor per edit; SWT.READ_ONLY keeps non-admins from typing.
		return new TextCellEditor(this.viewer.getTable(), canEdit ? SWT.NONE : SWT.READ_ONLY);
	}

	@Override
	protected Object getValue(final Object element)
	{
		final Userauthorization auth = (Userauthorization) element;
		final Userrole user = auth.getUserRole();
		// The value shown is the role's description, not a field of the authorization itself.
		return user.getDescription();
	}

	@Override
	protected void setValue(final Object element,
			final Object value)
	{
		Userauthorization auth = (Userauthorization) element;
		final Project proj = auth.getProject();
		// The connection comes from the authorization's project, not from the project set through
		// setProject.
		final DbConnection dbConnection = proj.getDbConnection();
		final DbSession session = dbConnection.createSession();
		session.setAutoCloseAtCommit(false);
		try
		{
			session.beginTransaction();
			// Reloading attaches the authorization and its role to this session, so the
			// description change is saved at commit.
			auth = auth.reload(session);
			final Userrole user = auth.getUserRole();
			// A TextCellEditor supplies a String, so the cast holds for values from getCellEditor.
			user.setDescription((String) value);
			session.commitTransaction();
		} finally
		{
			// make sure we close the session, whatever happens
			session.close();
		}
		// refresh view:
		this.section.refresh();
	}
}
