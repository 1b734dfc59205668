/*
 * Makes the search result viewer a drag source that hands the current selection over through
 * LocalSelectionTransfer, allowing copy or move. The constructor registers this adapter with a new
 * DragSource on the viewer's control, and dragStart then decides whether the drag may proceed.
 */
package de.vw.exam.client.report.manager.search.reportmodel;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;

/**
 * Enables Drag and drop.
 */
public class ReportSearchResultDragSourceAdapter extends DragSourceAdapter {

    private final Viewer viewer;

    public ReportSearchResultDragSourceAdapter(final Viewer viewer) {
        this.viewer = viewer;

        final DragSource source = new DragSource(viewer.getControl(), DND.DROP_COPY | DND.DROP_MOVE);
        source.setTransfer(new Transfer[] { LocalSelectionTransfer.getTransfer() });
        source.addDragListener(this);
    }

    @Override
    public void dragStart(final DragSourceEvent event) {
        final ISelection selection = viewer.getSelection();

        // The drag is refused by default, so a selection that is not structured never starts one.
        event.doit = false;

        // The selection is put into the transfer before the check, so it is set even when the drag
        // is refused.
        LocalSelectionTransfer.getTransfer().setSelection(selection);

        if (selection instanceof IStructuredSelection) {
            boolean doit = true;
            for (final Object o : ((IStructuredSelection)selection).toList()) {
                // A single element that is not a Report, Project or Group cancels the drag; an
                // empty structured selection passes.
                if (!((o instanceof Report) || (o instanceof Project) || (o instanceof Group))) {
                    doit = false;
                    break;
                }
            }
            event.doit = doit;
       }
    }
}
