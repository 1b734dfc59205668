/*
 * Labels each table row with its project's name, taken by casting the row element to
 * IReportProject and converting it.
 */
package de.vw.exam.client.report.manager.imp.metadatanamespace;

import de.vw.exam.client.report.datamodel.project.IReportProject;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

public class ReportProjectLabelProvider extends CellLabelProvider {

	@Override
	public void update(final ViewerCell cell) {
		cell.setText(((IReportProject) cell.getElement()).convert().getName());
	}
}
