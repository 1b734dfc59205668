package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.Clipboard;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * An action to cut the current selected elements of Project Explorer and move it to the clipboard.<br>
 * 
 * Only {@link de.vw.exam.client.report.datamodel.Report}- and {@link de.vw.exam.client.report.datamodel.Project}-objects can be marked as cut.<br>
 * See {@link #setEnableState()} for details about enabling and {@link #run()} for the cut job.
 */
public class CutToClipboardAction extends BaseReportModelBrowserAction {

	/**
	 * The ReportModelBrowserView.
	 */
	private ReportModelBrowserView view;
	
	/** The IWorkbenchPart. */
	private IWorkbenchPart part;
	
	
	/**
	 * Constructor of this class.
	 * 
	 * @param view The ReportModelBrowserView.
	 * @param window The IWorkbenchWindow.
	 */
	public CutToClipboardAction(ReportModelBrowserView view, IWorkbenchWindow window) {
		super(window);
		this.setText("Cut");
		this.view = view;
		// Using the standard cut command id ties the workbench cut key binding to this action.
		this.setActionDefinitionId("org.eclipse.ui.edit.cut");
		setImageDescriptor(Activator.getDefault().getImageDescriptor(
				"icons/etool16/cut.gif"));
		setDisabledImageDescriptor(Activator.getDefault()
				.getImageDescriptor("icons/dtool16/cut.gif"));
	}


	/**
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// The selection is read from the view at run time, not from the field used for enablement,
		// so the cut acts on what the view shows selected now.
		if (view.getSelection() instanceof IStructuredSelection) {
			IStructuredSelection sel = (IStructuredSelection) view.getSelection();
			// Every selected element goes to the clipboard, including ones that are neither Report
			// nor Project; only enablement looks at types.
			List<Object> list = sel.toList();
			Clipboard.getClipboard().setContent(list);
			// 1 marks the clipboard content as cut
			Clipboard.getClipboard().setAction(1);
			view.updateView();
		}
	}

	/**
	 * @see org.eclipse.ui.actions.BaseSelectionListenerAction#setEnableState()
	 */
	@Override
	protected void setEnableState() {

		// Start disabled, so every early return below leaves the action off.
		this.setEnabled(false);

		// part is only set in selectionChanged, so before its first call it is null and the action
		// stays disabled.
		if (selection == null || selection.isEmpty() || !(part instanceof ReportModelBrowserView)) {
			return;
		}

		// We check the parts of the current selection...
		List<Object> list = this.selection.toList();

		// Other item types do not block enabling, but one Report or Project without READ_WRITE
		// disables the whole cut.
		for (Object item : list) {
			// We are only interested in Reports and Projects
			if (item instanceof Report || item instanceof Project) {
				ReportModelEntity entity = (ReportModelEntity) item;

				// If you are not in possession of a READ_WRITE permission,
				// you could not cut the ressource.
				boolean canCut = entity.hasRightsTo(AuthorizationKind.READ_WRITE);
				if (!canCut) {
					this.setEnabled(false);
					return;
				}
			}
		}

		// Besides the rights check, the first element must itself be a Project or Report; a
		// selection led by another type stays disabled even if later items qualify.
		if (selection.getFirstElement() instanceof Project || selection.getFirstElement() instanceof Report) {
			this.setEnabled(true);
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.ui.IWorkbenchPart, org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IWorkbenchPart targetPart, ISelection sel) {
		// The part is stored for every selection, but the enable state is only recomputed for
		// structured ones.
		this.part = targetPart;
		if (sel instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) sel;
			setEnableState();
		}
	}

	
}
