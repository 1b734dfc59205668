/*
 * Double-click listener for the Report Model Browser tree. It takes the first selected element and
 * runs an OpenReportAction for a Report; for any other element it toggles expansion in the view's
 * tree viewer.
 */
package de.vw.exam.client.report.manager.view;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.action.OpenReportAction;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Double-click in the tree of the Report Model Browser: a report is opened in a Report Explorer,
 * any other element is expanded or collapsed.
 */
public class ReportDoubleClickListener implements IDoubleClickListener {

    private final ReportModelBrowserView view;

    /**
     * @param view the browser whose tree is double-clicked
     */
    public ReportDoubleClickListener(final ReportModelBrowserView view) {
        this.view = view;
    }

    @Override
    public void doubleClick(final DoubleClickEvent event) {
        // Ends early on an empty or non-structured selection, so getFirstElement below always has
        // an element to return.
        if (!(event.getSelection() instanceof IStructuredSelection) || event.getSelection().isEmpty()) {
            return;
        }
        final Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
        if (element instanceof Report) {
            new OpenReportAction((Report) element).run();
            return;
        }
        final TreeViewer tree = view.getTreeViewer();
        // Elements that cannot expand are not toggled, and a tree viewer that is still null is
        // ignored.
        if (tree != null && tree.isExpandable(element)) {
            tree.setExpandedState(element, !tree.getExpandedState(element));
        }
    }
}
