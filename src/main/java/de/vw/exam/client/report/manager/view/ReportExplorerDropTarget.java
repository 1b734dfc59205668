/*
 * SWT drop handler for a Report Explorer's tree that accepts only a LocalSelectionTransfer
 * selection containing a Report. The constructor registers the target on the tree control.
 * dragEnter and dragOperationChanged offer copy only while such a report is being dragged. drop
 * checks read rights before asking ReportExplorerManager to open the report in this view.
 */
package de.vw.exam.client.report.manager.view;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.utilities.util.log.Log;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;

/**
 * Drop target of a Report Explorer: a report dragged from another view (Model Browser, latest
 * reports, search result) is opened in this explorer.
 */
public class ReportExplorerDropTarget extends DropTargetAdapter {

    private final ReportExplorerView view;

    /**
     * Registers the drop target on the tree of the given explorer.
     *
     * @param view the explorer the dropped report is opened in
     */
    public ReportExplorerDropTarget(final ReportExplorerView view) {
        this.view = view;
        // Move and default are accepted at registration, but dragEnter always narrows the
        // operation to copy or none.
        final DropTarget target = new DropTarget(view.getTreeViewer().getControl(),
                DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
        target.setTransfer(new Transfer[] { LocalSelectionTransfer.getTransfer() });
        target.addDropListener(this);
    }

    @Override
    public void dragEnter(final DropTargetEvent event) {
        // For example, a source offering only DROP_MOVE gives DROP_NONE even with a report
        // dragged, while copy plus a dragged report gives DROP_COPY.
        final boolean copy = (event.operations & DND.DROP_COPY) != 0 && getDraggedReport() != null;
        event.detail = copy ? DND.DROP_COPY : DND.DROP_NONE;
    }

    @Override
    public void dragOperationChanged(final DropTargetEvent event) {
        // Repeats the same check when modifier keys change the operation, so the detail stays copy
        // or none.
        dragEnter(event);
    }

    @Override
    public void drop(final DropTargetEvent event) {
        final Report report = getDraggedReport();
        if (report == null) {
            event.detail = DND.DROP_NONE;
            return;
        }
        if (!report.hasRightsTo(AuthorizationKind.READ)) {
            Log.logger(this).error("Insufficent permissions to open report \"" + report.getName() + "\"");
            return;
        }
        ReportExplorerManager.getInstance().openReportIn(report, view);
    }

    /**
     * @return the first report of the dragged selection, null if it holds none
     */
    private static Report getDraggedReport() {
        // LocalSelectionTransfer keeps the dragged selection in memory during the drag, so it can
        // be read in dragEnter as well as in drop. The first Report in the selection wins, even if
        // other elements come before it.
        final ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
        if (selection instanceof IStructuredSelection) {
            for (final Object o : ((IStructuredSelection) selection).toList()) {
                if (o instanceof Report) {
                    return (Report) o;
                }
            }
        }
        return null;
    }
}
