/*
 * Opens the project behind a selected report project: selectionChanged keeps the latest structured
 * selection, and run converts its first element into a workbench project and passes it to
 * WorkbenchProjectWorkbenchAdapter.openProject.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.api.adapter.WorkbenchProjectWorkbenchAdapter;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class OpenProjectAction implements IObjectActionDelegate {

	private IStructuredSelection selection;
	
	public OpenProjectAction() {
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		
	}

	public void run(IAction action) {
		if (selection != null && !selection.isEmpty()) {
			// Only the first element counts, so other selected items are ignored.
			if (selection.getFirstElement() instanceof IReportProject) {
				WorkbenchProjectWorkbenchAdapter.openProject(((IReportProject)selection.getFirstElement()).convert());
			}
		}
	}

	public void selectionChanged(IAction action, ISelection sel) {
		// A non-structured selection leaves the earlier selection in place.
		if(sel instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) sel;
		}
	}
}
