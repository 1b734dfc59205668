/*
 * View action that collapses the entire tree of the view passed to init, either the report
 * explorer or the report model browser; for any other view, or before init, run does nothing.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Action for the report manager view that collapses all entries of the displayed tree.
 * 
 */
public class CollapseAllAction extends Action implements IViewActionDelegate
{
    private IViewPart view;

    /** inherited JavaDoc */
    public void init(IViewPart viewPart)
    {
        this.view = viewPart;
    }

    /** inherited JavaDoc */
    public void run(IAction action)
    {
        TreeViewer viewer = null;

        if (view instanceof ReportExplorerView)
        {
            viewer = ((ReportExplorerView) view).getTreeViewer();
        }
        else if (view instanceof ReportModelBrowserView)
        {
            viewer = ((ReportModelBrowserView) view).getTreeViewer();
        }

        if (viewer != null)
        {
            // The tree is hidden while collapseAll runs and shown again afterwards, so it is not
            // redrawn item by item; focus then goes back to the tree.
            viewer.getTree().setVisible(false);
            viewer.collapseAll();
            viewer.getTree().setVisible(true);
            viewer.getTree().setFocus();
        }
    }

    public void selectionChanged(IAction action, ISelection selection)
    {

    }
}
