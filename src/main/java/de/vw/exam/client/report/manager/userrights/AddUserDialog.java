/*
 * Modal dialog that asks for the name of a new user and creates it. Each keystroke, and the
 * creation of the button bar, runs validateInput. validateInput rejects blank names and names
 * already present in the parent dialog's allUsers, and enables OK only when the name is valid.
 * After closing, returnObjectAfterClose creates the role with the lowercased name in its own short
 * session and returns it. allUsers must be filled before the dialog shows;
 * UserRoleListSelectionDialog does this by refreshing before launch.
 */
package de.vw.exam.client.report.manager.userrights;

import de.vw.exam.client.common.ui.dialog.EditDialog;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Userrole;
import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AddUserDialog extends EditDialog
{
	/**
	 * Supplies the database connection and the set of existing roles used for the duplicate check.
	 */
	private UserRoleListSelectionDialog parentDlg;

	private Text name;

	private Text error;

	/**
	 * Raw text of the name field, refreshed by every validateInput call and used when the role is
	 * created.
	 */
	private String userName;

	public AddUserDialog(final UserRoleListSelectionDialog parentDlg)
	{
		super();
		this.parentDlg = parentDlg;
	}

	@Override
	protected void saveIndividualSettings()
	{}

	@Override
	protected Object returnObjectAfterClose()
	{
		// A separate session, independent of any session the parent dialog holds, that is always
		// closed in finally.
		final DbSession session = this.parentDlg.conn.createSession();
		session.setAutoFlushAtCommit(false);
		session.setAutoCloseAtCommit(false);
		session.beginTransaction();
		try
		{
			// The name is lowercased, so "Alice" is stored as "alice".
			final Userrole newUser = ProjectHome.findOrCreateUserRole(session, false, this.userName
					.toLowerCase());
			// Auto flush at commit is disabled, so pending changes are flushed explicitly first.
			session.flush();
			// make changes effective and commit transaction:
			session.commitTransaction();

			return newUser;
		} finally
		{
			// make sure we close the session, whatever happens
			session.close();
		}
	}

	@Override
	public boolean isHelpAvailable()
	{
		return false;
	}

	@Override
	protected void loadIndividualSettings()
	{}

	@Override
	protected Control createButtonBar(final Composite parent)
	{
		final Control ret = super.createButtonBar(parent);
		// Validation runs only after super has created the buttons, because it enables or disables
		// the OK button; the empty initial field therefore starts with OK disabled.
		validateInput();
		return ret;
	}

	@Override
	protected void createDialogContents(final Composite dialogAreaComposite)
	{
		getShell().setText("Create New EXAM User");
		final Composite comp = new Composite(dialogAreaComposite, SWT.NONE);
		GridLayout gridLayout;
		GridData layoutData;

		gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		comp.setLayout(gridLayout);
		layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalAlignment = SWT.FILL;
		layoutData.verticalAlignment = SWT.FILL;
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		comp.setLayoutData(layoutData);
		applyDialogFont(comp);

		new Label(comp, SWT.NONE).setText("Name");
		this.name = new Text(comp, SWT.BORDER);
		this.name.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(@SuppressWarnings("unused") final ModifyEvent e)
			{
				validateInput();
			}
		});
		GridData data = new GridData();
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		this.name.setLayoutData(data);
		this.name.setFont(comp.getFont());

		// Read-only wrapping text spanning both grid columns, used to show the current validation
		// message in red.
		this.error = new Text(comp, SWT.WRAP | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		this.error.setLayoutData(data);
		this.error.setBackground(this.error.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		this.error.setForeground(this.error.getDisplay().getSystemColor(SWT.COLOR_RED));
	}

	/**
	 * Checks, in order: a blank or whitespace-only name gives "Please enter a name."; otherwise
	 * the lowercased input is compared with each existing name as stored. For example, "Bob"
	 * against an existing "bob" gives "The name is already taken."
	 */
	void validateInput()
	{
		String errMsg = null;
		this.userName = this.name.getText();
		if (this.userName.trim().isEmpty())
		{
			errMsg = "Please enter a name.";
		}
		else
		{
			for (final Userrole ur : this.parentDlg.allUsers)
			{
				if (ur.getName().equals(this.userName.toLowerCase()))
				{
					errMsg = "The name is already taken.";
					break;
				}
			}
		}

		// OK is enabled only when no message was set, and the message field is cleared in that
		// case.
		getButton(IDialogConstants.OK_ID).setEnabled(errMsg == null);
		this.error.setText(errMsg == null ? "" : errMsg);
	}

	@Override
	protected int getDefaultWidth()
	{
		return 400;
	}

	@Override
	protected int getDefaultHeight()
	{
		return 200;
	}
}
