/*
 * Lets the collection tree act as a drag source, allowing a drag only when every selected element
 * is a group, a test or a collection node. The tree's selection is passed both to the local
 * selection transfer and as the drag data.
 */
package de.vw.exam.client.report.manager.collection;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Test;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

public class ReportCollectionDragSourceListener implements DragSourceListener {

    private TreeViewer treeViewer;

    public ReportCollectionDragSourceListener(TreeViewer viewer) {
        this.treeViewer = viewer;
    }

    @Override
    public void dragFinished(DragSourceEvent event) {
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        event.data = treeViewer.getSelection();
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        ISelection selection = treeViewer.getSelection();
        // The drag starts vetoed, so a selection that is not structured never starts a drag. An
        // empty structured selection ends with doit set to true.
        event.doit = false;
        // The selection is registered before the check, so it is set even when the drag is
        // refused.
        LocalSelectionTransfer.getTransfer().setSelection(selection);

        if (selection instanceof IStructuredSelection) {
            IStructuredSelection structured = (IStructuredSelection)selection;
            for (Object o : structured.toList()) {
                if (o instanceof Grp || o instanceof Test || o instanceof AbstractReportCollectionNode) continue;
                // Dragging is only allowed for tests, groups and collection-nodes
                event.doit = false;
                return;
            }
            // if all is fine
            event.doit = true;
        }
    }

}
