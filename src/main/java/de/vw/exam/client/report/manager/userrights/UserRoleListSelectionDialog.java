/*
 * Element list dialog for choosing user roles, with an extra "Add user..." button beside the list.
 * The button is enabled only for admins and opens an AddUserDialog. That dialog reads this
 * dialog's package-visible conn and allUsers to create the role and reject duplicate names.
 * refreshUserList reloads the project in a short session and puts every role into allUsers. It
 * then shows only the roles that have no authorization on the project. It runs before the add
 * dialog opens and again when a new role was returned, so the new role appears in the list.
 */
package de.vw.exam.client.report.manager.userrights;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Userauthorization;
import de.vw.exam.client.report.datamodel.Userrole;
import de.vw.exam.client.report.manager.provider.UserRoleLabelProvider;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

public class UserRoleListSelectionDialog extends ElementListSelectionDialog
{
	/**
	 * Also used by AddUserDialog to open its own session.
	 */
	protected DbConnection conn;
	private Project proj;
	private boolean wasAdmin;
	/**
	 * Every role, including those already authorized; null until the first refreshUserList call.
	 */
	Set<Userrole> allUsers;

	public UserRoleListSelectionDialog(final Shell parent, final DbConnection conn, final Project proj, final boolean wasAdmin)
	{
		super(parent, new UserRoleLabelProvider());
		this.conn = conn;
		this.proj = proj;
		this.wasAdmin = wasAdmin;
	}

	@Override
	protected Control createDialogArea(final Composite parent)
	{
		final Composite main = new Composite(parent, SWT.NONE);
		GridLayout layout;
		layout = new GridLayout();
		layout.numColumns = 2;
		main.setLayout(layout);
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		applyDialogFont(main);

		// The standard list area from super fills the left column; the button column is added to
		// its right.
		final Control left = super.createDialogArea(main);

		final Composite right = new Composite(main, SWT.NONE);
		layout = new GridLayout();
		layout.marginHeight = convertVerticalDLUsToPixels(7);
		layout.marginWidth = convertHorizontalDLUsToPixels(7);
		layout.verticalSpacing = convertVerticalDLUsToPixels(4);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
		right.setLayout(layout);
		right.setLayoutData(new GridData(GridData.FILL_BOTH));
		applyDialogFont(right);

		// Empty label occupying the first cell of the button column, above the button.
		new Label(right, SWT.NONE);
		final Button addNew = new Button(right, SWT.NONE);
		addNew.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(@SuppressWarnings("unused") final SelectionEvent se)
			{
				openAddUserDialog();
			}
		});
		GridData data = new GridData();
		addNew.setLayoutData(data);
		addNew.setFont(main.getFont());
		addNew.setText("Add user...");
		addNew.setEnabled(this.wasAdmin); // otherwise greyed out

		return left;
	}

	void openAddUserDialog()
	{

		final AddUserDialog addUserDialog = new AddUserDialog(this);
		// Fills allUsers before the add dialog validates names against it.
		refreshUserList();
		final Object ret = addUserDialog.launch(null); // triggers DbSession commit and close
		// Only a returned Userrole means a role was created, which triggers a second refresh.
		if (ret instanceof Userrole)
		{
			// we got a new one, so refresh again
			refreshUserList();
		}
	}

	private void refreshUserList()
	{
		this.allUsers = new HashSet<>();
		final DbSession session = this.conn.createSession();
		session.setAutoFlushAtCommit(false);
		session.setAutoCloseAtCommit(false);
		session.beginTransaction();
		try
		{
			// The project is re-fetched into this session so its authorizations can be read after
			// the earlier session closed.
			this.proj = (Project) session.get(Project.class, this.proj.getId());
			final List<Userrole> roles = ProjectHome.findUserRoles(session);
			// Filled before the removals below, so allUsers keeps the already authorized roles
			// too.
			this.allUsers.addAll(roles);

			for (final Userauthorization auth : this.proj.getUserauthorization())
			{
				roles.remove(auth.getUserRole());
			}
			// Replaces the dialog's entries with the roles left after removing those already
			// authorized on the project.
			setListElements(roles.toArray(new Userrole[roles.size()]));
			session.commitTransaction();
		} finally
		{
			// make sure we close the session, whatever happens
			session.close();
		}
	}
}
