package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.wizard.NewAttachmentWizard;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * This class is a {@link BaseReportModelBrowserAction}. An action to easy create a new {@link Attachment}.
 * This action can be found within the {@link ReportExplorerView}.
 */
public class NewAttachmentAction extends BaseReportModelBrowserAction {
	
	/**
	 * The ReportExplorerView.
	 */
	private final ReportExplorerView view;
	
	
	/**
	 * Default Constructor.
	 * 
	 * @param window The IWorkbenchWindow.
	 * @param view The ReportExplorerView.
	 */
	public NewAttachmentAction(IWorkbenchWindow window, ReportExplorerView view) {
		super(window);
		this.view = view;
		this.setText("Attach file...");
		// Starts disabled until setEnableState sees a suitable selection.
		setEnabled(false);
		this.setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/etool16/newattachment_wiz.gif"));
	}

	
	/**
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		final NewAttachmentWizard wizard = new NewAttachmentWizard();
		// The wizard gets the current selection and no workbench.
		wizard.init(null, this.selection);

		final WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		dialog.create();

		if (dialog.open() == Window.OK) {
			// Only a finished wizard refreshes the view; cancelling leaves it as it is.
			view.refresh();
		}
	}

	/**
	 * @see org.eclipse.ui.actions.BaseSelectionListenerAction#setEnableState()
	 */
	@Override
	public void setEnableState() {
		// Disabled first, so a selection not led by a Report, Test or Subtest leaves the action
		// off.
		setEnabled(false);
		// This Action should only be active, if a Report, Test or Subtest is selected.
		if (selection != null && !selection.isEmpty() && (selection.getFirstElement() instanceof Report || selection.getFirstElement() instanceof Test || selection.getFirstElement() instanceof Subtest)) {
			// The type check only narrows the choice; the base class still decides whether the
			// action is enabled.
			super.setEnableState();
		}
	}
	
}
