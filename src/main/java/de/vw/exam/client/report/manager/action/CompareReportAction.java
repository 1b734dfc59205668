/*
 * Compares two reports picked in a context menu by handing them to a background job. The selection
 * arrives through selectionChanged and is only read when the action runs.
 */
package de.vw.exam.client.report.manager.action;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.job.CompareReportJob;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class CompareReportAction implements IObjectActionDelegate
{

	private IStructuredSelection selection;
	private Report first;
	private Report second;

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) 
	{
	}

	@Override
	public void run(IAction action) 
	{
		// Fewer than two selected elements does nothing. With more than two, only the first two
		// are compared, and both must be Report instances for the casts to succeed.
		if (selection == null || selection.size() < 2) 
		{
			return;
		}
		first = (Report) selection.getFirstElement();
		second = (Report) selection.toList().get(1);

		CompareReportJob job = new CompareReportJob("Compare Reports", first, second);
		// As a user job, its progress is shown to the user.
		job.setUser(true);
		job.schedule();
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) 
	{
		selection = (IStructuredSelection) sel;
	}
}
