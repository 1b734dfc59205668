/*
 * Static helpers that show the error and confirmation message boxes used when editing user rights.
 */
package de.vw.exam.client.report.manager.userrights;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class PropertyUtilities
{
	/**
	 * A private constructor, so only the static methods are used.
	 */
	private PropertyUtilities()
	{
		// disable creation
	}

	public static void showMessageBox(final Shell shell,
			final String message)
	{
		MessageDialog.openError(shell, "Modification Not Allowed", message);
	}

	public static int askRemovingAdminRights(final Shell shell)
	{
		final boolean answer = MessageDialog
				.openConfirm(
						shell,
						"Confirm Serious Implications",
						new StringBuilder("This will remove administrator rights from your account.\r\n ")
								.append("You cannot undo this as regular user.\r\n")
								.append("\r\n")
								.append("OK to continue working as normal user?")
								.toString());
		// Maps the confirm dialog's boolean to SWT.OK or SWT.CANCEL, which callers compare with
		// SWT.OK.
		return answer ? SWT.OK : SWT.CANCEL;
	}

	public static void tellAtLeastOneAdminIsRequired(final Shell shell)
	{
		showMessageBox(shell, "At least one user must have administrator rights");
	}
}
