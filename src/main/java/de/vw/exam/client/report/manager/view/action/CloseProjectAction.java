/*
 * Workbench object action that closes the selected report project. selectionChanged records the
 * latest structured selection. If its first element is a report project whose workspace project is
 * open, run first releases everything tied to that project's database connection and then closes
 * the project.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.api.adapter.WorkbenchProjectWorkbenchAdapter;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This action closes and disconnects all references to the selected project.
 * 
 *
 */
public class CloseProjectAction implements IObjectActionDelegate
{
    /**
     * Last structured selection seen; null until one arrives.
     */
    private IStructuredSelection selection;
    

  /** inherited JavaDoc */
  public void setActivePart(IAction action, IWorkbenchPart targetPart)
  {
  }

  /** inherited JavaDoc */
  public void run(IAction action)
  {
    if (selection == null || selection.isEmpty())
    {
        return;
    }
    
    // Only the first element is considered, even when several projects are selected.
    if (selection.getFirstElement() instanceof IReportProject)
    {
        IProject project = ((IReportProject) selection.getFirstElement()).convert();
        if (ProjectHelper.isOpen(project))
        {
            // References are closed while the project is still open and its connection can still
            // be looked up; only then is the project itself closed.
            ReportExplorerManager.getInstance().closeReferencesForDbConnection(
                DbFactory.getDbConnection(project));
            WorkbenchProjectWorkbenchAdapter.closeProject(project);
        }
    }
    
  }

  /** inherited JavaDoc */
  public void selectionChanged(IAction action, ISelection selection)
  {
    // A non-structured selection does not replace the previously stored one.
    if (selection instanceof IStructuredSelection)
      this.selection = (IStructuredSelection) selection;
  }

}
