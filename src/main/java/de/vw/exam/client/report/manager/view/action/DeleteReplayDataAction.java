package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Teachdata;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An {@link Action} to delete all teach data objects attached to {@link Report}s. 
 */
public class DeleteReplayDataAction extends Action implements IObjectActionDelegate {

	/**
	 * A selection.
	 */
	protected IStructuredSelection selection;
	
	/**
	 * Default constructor.
	 */
	public DeleteReplayDataAction() {
		this.setText("Delete Replay Data");
		setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/elcl16/delete_replay_data.gif"));
	}

	/**
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// Checking isEnabled() means a disabled instance does nothing, even when reached through
		// run(IAction).
		if (selection != null && !selection.isEmpty() && this.isEnabled()) {
			boolean delete = true;
			
			// Display a message box asking if the user really wants to delete the teach data
			Shell shell = RCPTools.getActiveShell();
			// Without user interaction delete stays true, so the teach data is removed without
			// asking.
			if (allowUserInteraction) {
				MessageBox message = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				message.setMessage("Do you really want to delete the teach data attached to this item ?");
				message.setText("Delete Teach Data");
				delete = (message.open() == SWT.YES);
			}
	
			// If "delete" is still set to "yes"
			if (delete) {
				// Get the selected report
				if (selection.getFirstElement() instanceof Report) {
					// Only the first element is handled; further selected reports keep their teach
					// data.
					Report report = (Report) selection.getFirstElement();

					// Reload it from database
					DbSession session = report.getDbConnection().createSession();
					// Closing is left to the finally block, so the session is closed once whether
					// the method commits, returns for missing rights or throws.
					session.setAutoCloseAtCommit(false);
					try {
						session.beginTransaction();
						// Rights are checked on the instance reloaded into this session, not on
						// the object taken from the selection.
						report = report.reload(session);

						// Check permissions
						if (!report.hasRightsTo(AuthorizationKind.READ_WRITE)) {
							// Reports without READ/WRITE rights cannot be modified.
							if (allowUserInteraction) {
								MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
								mb.setMessage("You do not have sufficient rights to modify this object!");
								mb.setText("Insufficient rights");
								mb.open();
							} else {
								Log.logger(this).error("You do not have sufficient rights to modify this object!");
							}
							// Returning here skips the commit before anything was changed; the
							// finally block still closes the session.
							return;
						}

						Teachdata data = report.getTeachData();
						// The report's reference is cleared in the same transaction that deletes
						// the teach data, so the committed report no longer points at it.
						report.setTeachdata(null);
						session.delete(data);

						session.commitTransaction();
					} finally {
						session.close();
					}
				}
			}
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// Nothing to do here.
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		run();
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) sel;
		}
	}

	/**
	 * A setSelection-Methode for "SelectionListener#widgetSelected(SelectionEvent)".
	 * 
	 * @param selection The IStructuredSelection.
	 */
	public void setSelection(IStructuredSelection selection) {
		// Lets callers outside the delegate flow, such as a widget selection listener, set the
		// selection; a null selection makes run() do nothing.
		this.selection = selection;
	}
	
	/**
	 * This flag should be set to false if deleting the replay data cannot be manually
	 * confirmed, e.g. in the DeleteAll-Action implementation.
	 */
	private boolean allowUserInteraction = true;
	
	/**
	 * This flag controls wether user interaction should occur for this action. The default
	 * is "true", which results in user confirmation (e.g. MessageBoxes) if necessary.
	 * 
	 * @param allowUserInteraction the flag to set.
	 */
	public void setAllowUserInteraction(boolean allowUserInteraction) {
		this.allowUserInteraction = allowUserInteraction;
	}
	
}
