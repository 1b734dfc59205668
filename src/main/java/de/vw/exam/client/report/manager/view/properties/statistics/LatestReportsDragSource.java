/*
 * Makes a viewer's control a drag source as soon as an instance is constructed, with no further
 * call needed. When a drag starts, the Report objects of the selected IStatisticObject rows are
 * placed in LocalSelectionTransfer, which carries them only within the running application.
 */
package de.vw.exam.client.report.manager.view.properties.statistics;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.api.IStatisticObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;

/**
 * Makes a table viewer a drag source for selected reports/testruns.
 */
public class LatestReportsDragSource extends DragSourceAdapter {

	private final Viewer viewer;

	public LatestReportsDragSource(Viewer viewer) {
		this.viewer = viewer;

		// Copy and move are both offered, but dragFinished is not overridden, so a move removes
		// nothing from the table.
		DragSource source = new DragSource(viewer.getControl(), DND.DROP_COPY
				| DND.DROP_MOVE);
		source.setTransfer(new Transfer[] { LocalSelectionTransfer
				.getTransfer() });
		source.addDragListener(this);
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		// The transfer holds the converted reports, not the raw table rows, so drop targets
		// receive Report objects.
		LocalSelectionTransfer.getTransfer().setSelection(getSelection());
		event.doit = true;
	}

	private ISelection getSelection() {
		// The cast assumes the viewer always returns a structured selection; rows that are not
		// IStatisticObject are skipped below.
		IStructuredSelection sel = (IStructuredSelection) this.viewer
				.getSelection();
		List<Report> result = new ArrayList<Report>();

		for (Object o : sel.toList()) {
			if (o instanceof IStatisticObject) {
				result.add(((IStatisticObject) o).getReport());
			}
		}

		return new StructuredSelection(result);
	}
}
