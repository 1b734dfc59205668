package de.vw.exam.client.report.manager.export.pdf;

import de.vw.exam.client.report.manager.filter.FilterHelper;
import de.vw.exam.client.report.manager.filter.ReportExplorerFilter;
import de.vw.exam.client.report.manager.filter.ReportExplorerFilterDialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for storing Report Filter to be applied upon PDF export. It is adaption
 * of the ReportExplorerFilterDialog
 *
 */
public class ExportReportFilterDialog extends ReportExplorerFilterDialog {

	private int selectionIndex;
	
	public ExportReportFilterDialog(Shell parentShell) {
		super(parentShell,null);
	}

	@Override
	protected void okPressed() {
		// On OK all filters in the dialog are persisted, not only the selected one, and then the
		// selection index is recorded.
		FilterHelper.serializeToPreferenceStore(this.filters);
		this.selectionIndex = this.filterList.getSelectionIndex();
		setReturnCode(Dialog.OK);
		close();
	}


	/**
	 * Returns the selected filter
	 * @return the selected filter, or null if none is selected
	 */
	public ReportExplorerFilter getSelectedFilter() {
		// An index of -1 or one past the end of the list means there is no usable selection;
		// List.get throws, and null is returned.
		try {
		return this.filters.get(this.selectionIndex);
		} catch (IndexOutOfBoundsException e) {
			//NO hint for selection, ignore
		}
		return null;
	}
	
	
}
