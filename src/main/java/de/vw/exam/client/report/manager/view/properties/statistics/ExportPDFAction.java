/*
 * Opens the PDF report export wizard with the reports behind the selected statistics rows
 * preselected. The selection is captured when the action is constructed, and run() later looks up
 * the wizard by its registry id. If the wizard is an IExportWizard, run() initializes it with a
 * selection built by convertSelection and then opens it in a dialog. When no wizard with that id
 * is registered, nothing happens; a CoreException from creating the wizard is only printed.
 */
package de.vw.exam.client.report.manager.view.properties.statistics;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.utilities.util.image.ExamImageDescriptor;
import de.vw.exam.client.utilities.util.image.ImageHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;

/**
 * 
 * This action opens the PDF export wizard
 * 
 */
public class ExportPDFAction extends Action {

	/**
	 * Fixed at construction; later selection changes are not seen by this action.
	 */
	private IStructuredSelection reportProp;

	public ExportPDFAction(IStructuredSelection sel) {
		super("PDF Report...");
		this.setImageDescriptor(ImageHelper.getImageDescriptor(new ExamImageDescriptor("de.vw.exam.client.report.manager",
				"icons/etool16/exportpdf_wiz.gif")));
		this.reportProp = sel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		IWizardDescriptor descriptor = PlatformUI.getWorkbench().getExportWizardRegistry().findWizard("exportWizard.report.pdfReport.nonRestricted");

		Shell shell = RCPTools.getActiveShell();

		try {
			if (descriptor != null) {
				IWizard wizard = descriptor.createWizard();
				WizardDialog wd = new WizardDialog(shell, wizard);
				wd.setTitle(wizard.getWindowTitle());

				/**
				 * Report preselection
				 */
				if (wizard instanceof IExportWizard) {
					IExportWizard wiz = (IExportWizard) wizard;
					IStructuredSelection report = convertSelection();
					// Only the selection is supplied; the workbench argument is null.
					wiz.init(null, report);

				}
				wd.open();
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only ProjectReportStatistic elements and swaps each for its Report. Selecting two
	 * statistics rows and one other object gives two reports, and an empty selection gives an
	 * empty one.
	 */
	private IStructuredSelection convertSelection() {
		List<Report> selReports = new ArrayList<Report>();
		if (!this.reportProp.isEmpty()) {
			for (Object item : this.reportProp.toList()) {
				if (item instanceof ProjectReportStatistic) {
					ProjectReportStatistic prs = (ProjectReportStatistic) item;
					selReports.add(prs.getReport());
				}
			}
		}
		IStructuredSelection reports = new StructuredSelection(selReports);
		return reports;
	}

}
