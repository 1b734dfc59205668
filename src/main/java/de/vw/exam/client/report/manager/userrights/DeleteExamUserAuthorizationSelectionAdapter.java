package de.vw.exam.client.report.manager.userrights;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Userauthorization;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.tabbed.ISection;

/**
 * An adapter for a delete button
 * which deletes all selected {@link Userauthorization} elements.
 * The project is set with the optional {@link #setProject(IReportProject)} method.
 */
public class DeleteExamUserAuthorizationSelectionAdapter extends SelectionAdapter
{
	/** The parent. */
	private final Composite parent;

	/** The viewer. */
	private final StructuredViewer viewer;

	/** The section. */
	private final ISection section;

	/** The project. */
	private IReportProject project = null;

	/**
	 * Instantiates a new delete user authorization adapter.
	 *
	 * @param parent
	 *        the parent
	 * @param viewer
	 *        the viewer
	 * @param section
	 *        the section
	 */
	public DeleteExamUserAuthorizationSelectionAdapter(final Composite parent,
			final StructuredViewer viewer,
			final ISection section)
	{
		super();
		this.parent = parent;
		this.viewer = viewer;
		this.section = section;
	}

	/**
	 * Sets the project.
	 *
	 * @param project
	 *        the new project
	 */
	public void setProject(final IReportProject project)
	{
		this.project = project;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.
	 * events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(final SelectionEvent e)
	{
		// The viewer's selection is expected to hold only Userauthorization elements.
		final IStructuredSelection sel = (IStructuredSelection) this.viewer.getSelection();
		if (sel.isEmpty())
		{
			// nothing selected
			return;
		}
		// get database connection:
		final DbConnection connection = LazyLoadingReportProjectHelper
				.getDbConnection(this.project);
		if ((connection == null) || (connection.isInError()))
		{
			Log.logger(this).error("Cannot add user authorizations. No database connection available");
			return;
		}

		final DbSession session = connection.createSession();
		session.setAutoCloseAtCommit(false);
		try
		{
			session.beginTransaction();

			final Shell shell = this.parent.getShell();

			final Project root = ProjectHome.getRootProject(session);
			final Set<Userauthorization> rootAuthorizations = root.getUserauthorization();
			// The result is unused. The call only touches the collection so that it is populated
			// while the session is open.
			rootAuthorizations.size();
			// Only a user with ADMIN on the root project may delete. Others return without a
			// message.
			final boolean userWasAlreadyAdministrator = root.hasRightsTo(AuthorizationKind.ADMIN);
			if (!userWasAlreadyAdministrator)
			{
				return;
			}
			final List<Userauthorization> authorizations = (List<Userauthorization>) sel.toList();
			final int authorizationCount = authorizations.size();

			// two passes:
			// first check and reload all authorizations and
			// ensure they hopefully contain at least one admin:
			final AuthorizationKind[] oldRight = new AuthorizationKind[authorizationCount];
			for (int i = 0; i < authorizationCount; i++)
			{
				Userauthorization auth = authorizations.get(i);
				// The reloaded instance replaces the list entry, so the delete pass works on
				// objects owned by this session.
				auth = auth.reload(session);
				authorizations.set(i, auth);

				final String userName = auth.getUserRole().getName();
				// The "everyone" entry of the root project cannot be deleted. The whole operation
				// stops and nothing is committed.
				if (auth.getProject().equals(root) && userName.equals("everyone"))
				{
					// don't change everyone authorization of root project
					final String message = new StringBuilder("It is not allowed to delete the project rights of role '")
							.append(userName).append("'").toString();
					PropertyUtilities.showMessageBox(shell, message);
					return;
				}
				oldRight[i] = auth.getAuthority();
				// Marked KEEP so that the admin scan and hasRightsTo below see the rights as they
				// would be after deletion. Every early return skips the commit, so the marks are
				// not stored.
				auth.setAuthority(AuthorizationKind.KEEP);
			}

			// check if there is still an administrator:
			boolean foundAdmin = false;
			// Only root-project entries are scanned. The KEEP marks are seen here because reload
			// used the same session that loaded rootAuthorizations.
			for (final Userauthorization a : rootAuthorizations)
			{
				if (a.getAuthority() == AuthorizationKind.ADMIN)
				{
					foundAdmin = true;
					break;
				}
			}
			if (!foundAdmin)
			{
				PropertyUtilities.tellAtLeastOneAdminIsRequired(shell);
				return;
			}

			// the state is ok; check if the logged in user is still admin:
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
			// we went through successfully:
			// delete the selected authorizations
			for (int i = 0; i < authorizationCount; i++)
			{
				final Userauthorization auth = authorizations.get(i);
				auth.deleteRecursively(session);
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
