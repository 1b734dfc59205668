/*
 * Opens the report view configuration dialog for a report explorer view. The dialog gets the
 * report from the tree viewer's ReportRoot input, or null when the viewer has no input. Any
 * exception raised while building or opening the dialog is logged and not passed on.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportRoot;
import de.vw.exam.client.report.manager.filter.view.ReportViewConfigurationDialog;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.utilities.util.log.Log;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;

/**
 * An Action to open {@link ReportViewConfigurationDialog}.
 */
public class OpenReportViewConfigurationDialogAction extends Action {

	/** The {@link IViewPart}. */
	private final IViewPart part;

	/**
	 * Constructor
	 * 
	 * @param view
	 *            a {@link ReportExplorerView}
	 */
	public OpenReportViewConfigurationDialogAction(IViewPart view) {
		super("Configure Views...", Activator.getDefault()
				.getImageDescriptor("icons/elcl16/report_view.gif"));
		this.part = view;
	}

	@Override
	public void run() {
		// For any part other than a ReportExplorerView, run does nothing.
		if(part instanceof ReportExplorerView) {
			try {
				ReportExplorerView view = (ReportExplorerView) part;	
				Report report = null; 
				Object input = view.getTreeViewer().getInput();
				if(input != null) {
					// A non-null input is cast to ReportRoot, so any other input type throws a
					// ClassCastException, which the catch below logs.
					report = ((ReportRoot)input).getReport();
				}
				ReportViewConfigurationDialog dialog = new ReportViewConfigurationDialog(part.getSite().getShell(), report, view);
				dialog.open();
			} catch (Exception e) {
				Log.logger(this).error("Could not open Report View configuration dialog. " + e.getMessage(), e);
			}
		}
		
	}
}
