package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.manager.editors.ReportCollectionEditorInput;
import de.vw.exam.client.utilities.util.log.Log;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * An Action to open a {@link ReportEditor} for a {@link ReportCollection}.
 * 
 * This class generates an {@link ReportCollectionEditorInput} from a {@link Report}-Object and
 * opens an Editor with a {@link ReportCollection}-object on it's inside.
 * 
 * @see ReportCollectionEditorInput
 */
public class EditReportCollectionAction implements IObjectActionDelegate {

	/** The IStructuredSelection. */
	private IStructuredSelection selection;
	
	/** The IWorkbenchPart. */
	private IWorkbenchPart part;
	
	
	/**
	 * Default Constructor.
	 */
	public EditReportCollectionAction() {
	}

	
	/**
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 * 
	 * @param action The IAction.
	 * @param targetPart The IWorkbenchPart.
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// This is the only place part is set; run() reaches the workbench page through it, so this
		// must be called before run.
		this.part = targetPart;
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 * 
	 * @param action The IAction.
	 */
	public void run(IAction action) {
		if (selection != null && !selection.isEmpty()) {
			// Only the first selected element is considered; anything that is not a collection
			// Report is ignored without notice.
			Object element = selection.getFirstElement();
			
			// Is the firstElement in the selection a Report ?
			if (element instanceof Report) {
				// Is the Report a ReportCollection ?
				if (((Report)element).isCollection()) {
					// Cast to Report.
					Report report = (Report)element;
					
					//	Only allow READ_WRITE to this ressource...
					if (!report.hasRightsTo(AuthorizationKind.READ_WRITE)) {
						// Missing rights are only logged; the user sees no dialog.
						Log.logger(this).error("You do not have the required rights to edit this collection.");
						return;
					}
					
					// Create Editor input.
					ReportCollectionEditorInput input = new ReportCollectionEditorInput((Report)element);
					
					// Try to open the new editor.
					try {
						// The final true activates the editor; if an editor with an equal input is
						// already open, the page brings that one up instead of opening a second.
						this.part.getSite().getPage().openEditor(input, "editor.report.reportCollection.nonRestricted", true);
					} catch (PartInitException e) {
						// A failing editor start is logged and swallowed, so run never passes
						// PartInitException on.
						Log.logger(this).error("Could not open Editor. " + e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 * 
	 * @param action The IAction.
	 * @param sel The ISelection.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) sel;
		}
	}
}
