package de.vw.exam.client.report.manager.export.pdf;

import de.vw.exam.client.report.manager.api.export.pdf.ReportConfig;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizard;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for export of Reports in PDF format.
 * 
 *
 */
public class ExportPDFReportWizard extends AbstractReportmanagerWizard implements IExportWizard {

	/**
	 * Current selection
	 */
	private IStructuredSelection selection;

	/**
	 * Dialog page for selecting PDF report options
	 */
	private ExportPDFReportWizardPage page1;

	/**
	 * Dialog page for selecting include report data option
	 */
	private PDFReportIncludeDataWizardPage page2;

	/**
	 * Dialog page for selecting free text option
	 */
	private FreeTextWizardPage page3;

	/**
	 * DialogSettings-section identifier
	 */
	private static final String EXPORT_PDF_SECTION = "ExportPDFReportWizard"; //NON-NLS-1$ 

	/**
	 * Create a new export PDF Wizard instance
	 */
	public ExportPDFReportWizard() {
		super();
		setWindowTitle("Export PDF Report"); //$NON-NLS-1$
		IDialogSettings workbenchSettings = Activator.getDefault()
				.getDialogSettings();
		// Settings live in a named section of the plug-in's dialog settings, so page values
		// persist between wizard runs. The section is created on first use.
		IDialogSettings section = workbenchSettings
				.getSection(EXPORT_PDF_SECTION);
		if (section == null) {
			section = workbenchSettings.addNewSection(EXPORT_PDF_SECTION);
		}
		setDialogSettings(section);
	}

	/**
	 * creates the pages of the wizard
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		this.page1 = new ExportPDFReportWizardPage("Export PDF Report", //$NON-NLS-1$
				this.selection);
		// helpID is set in init, which the workbench calls before addPages. Each page gets the
		// wizard id plus -1, -2 or -3.
		this.page1.setHelp(this.helpID + "-1"); //$NON-NLS-1$
		addPage(this.page1);
		
		this.page2 = new PDFReportIncludeDataWizardPage("Export PDF Report"); //$NON-NLS-1$
		this.page2.setHelp(this.helpID + "-2"); //$NON-NLS-1$
		addPage(this.page2);
		
		this.page3 = new FreeTextWizardPage("Export PDF Report"); //$NON-NLS-1$
		this.page3.setHelp(this.helpID + "-3"); //$NON-NLS-1$
		addPage(this.page3);

		super.addPages();
	}

	@Override
	public boolean performFinish() {

		// All three finish() calls run before the check, so each page saves its values even if
		// another page fails.
		boolean isPage1Finished = this.page1.finish();
		boolean isPage2Finished = this.page2.finish();
		boolean isPage3Finished = this.page3.finish();

		// The job is started only if all three pages finished; if any one fails the wizard
		// stays open.
		if (!isPage1Finished || !isPage2Finished || !isPage3Finished) {
			return false;
		}
		
		ReportConfig reportConfig = this.page2.getReportConfig();
		reportConfig.setFreeText(this.page3.getHTMLFreeText());
		reportConfig.setIncludeFreeText(this.page3.getIncludeFreeText());
		
		// page1 also serves as the overwrite callback, so overwrite questions are asked through
		// the wizard page.
		ExportPDFReportJob job = new ExportPDFReportJob(this.page1.getReports(),
				this.page1.getDestinationValue(),
				this.page1.getSelectedReportTemplate(), 
				this.page1, reportConfig);
		
		job.setOverwriteFiles(this.page1.overwriteExistingFilesCheckbox.getSelection());
		job.setGenerateImages(this.page1.generateMeasureImagesCheckbox.getSelection());

		/*
		 * Index 0 of the combo box is the entry without filter or view
		 */
		if (this.page1.reportFilter.getSelectionIndex() > 0) {
			// getSelectedReportFilter subtracts 1 for the entry without filter, so it is called
			// only for an index greater than 0.
			job.addFilter(this.page1.getSelectedReportFilter());
		}

		if (this.page1.reportView.getSelectionIndex() > 0) {
			job.setReportView(this.page1.getSelectedReportView());
		}

		// This marks the job as user-initiated, so its progress is shown to the user.
		job.setUser(true);
		// Each job gets a new rule instance, but all instances conflict, so a second export waits
		// for the first to end.
		job.setRule(new ExportPDFReportSchedulingRule());
		job.schedule();

		return true;
	}

	/**
	 * Stores the selection from which this wizard is launched, falling back to
	 * the window selection if it is empty, and sets the help id.
	 * 
	 * @param workbench
	 *            the current workbench
	 * @param currentSelection
	 *            the current selection
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		this.selection = currentSelection;
		if (currentSelection.isEmpty()) {
			this.selection = getWindowSelection();
		}
		this.helpID = "de.vw.exam.client.assistance.help." //$NON-NLS-1$
				+ this.getClass().getSimpleName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizard#createPageControls
	 * (org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);

		// Set the associated help context of the control of the whole wizard
		RCPTools.setExamHelp(getContainer().getShell(), this.helpID);
	}

}
