package de.vw.exam.client.report.manager.view;

import de.vw.exam.client.report.datamodel.project.IReportProject;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;

public class ReportModelBrowserDragSource implements DragSourceListener{

	private final Viewer viewer;

	public ReportModelBrowserDragSource(Viewer viewer) {
		this.viewer = viewer;

		// The 'op' field describes the allowed operations, which can be dropped at this source.
		DragSource source = new DragSource(viewer .getControl(), DND.DROP_MOVE | DND.DROP_COPY);
		source.setTransfer(new Transfer[] {	LocalSelectionTransfer.getTransfer() });
		source.addDragListener(this);
	}

	@Override
	public void dragSetData(DragSourceEvent anEvent) {
	}

	@Override
	public void dragFinished(DragSourceEvent anEvent) {
	}

	@Override
	public void dragStart(DragSourceEvent anEvent) {
		final ISelection selection = viewer.getSelection();
		// The drag is cancelled by default, so a selection that is not structured cannot be
		// dragged. Only the first element is checked, so a multiple selection is allowed whenever
		// its first element is not an IReportProject.
		anEvent.doit = false;
		LocalSelectionTransfer.getTransfer().setSelection(selection);
		if (selection instanceof IStructuredSelection)
			// Report projects cannot be moved in a collection. For all other elements in the
			// tree view the drag operation must be possible, independent of the type of the element.
			anEvent.doit = ! (((IStructuredSelection) selection).getFirstElement() instanceof IReportProject);
	}
}
