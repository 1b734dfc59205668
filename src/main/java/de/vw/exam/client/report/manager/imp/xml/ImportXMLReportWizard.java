package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizard;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard as entry point to import XML based reports and associated images to the database.
 * 
 * 
 */
public class ImportXMLReportWizard extends AbstractReportmanagerWizard
		implements IImportWizard {
	
	/** the selection passed from the project explorer */
	private IStructuredSelection selection;

	/** The page to include in the wizard */
	private ImportXMLReportWizardPage page;

	
	/**
	 * Set the dialog title
	 */
	public ImportXMLReportWizard() {
		setWindowTitle("Import XML Report");
	}

	/**
	 * Creates the only page of this wizard.
	 * The constructor of ImportXMLReportWizardPage allows to pass the selection.
	 */
	public void addPages() {
		// The page needs the selection stored by init, so init must run before addPages.
		this.page = new ImportXMLReportWizardPage("Import XML Report",
				this.selection);
		this.page.setHelp(this.helpID);
		addPage(this.page);
		super.addPages();
	}

	
	/**
	 * This method is called when 'Finish' is pressed in the wizard.
	 * Redirect the call to an inner page.
	 */
	public boolean performFinish() {
		return this.page.finish();
	}

	/**
	 * See interface IImportWizard
	 * 
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
	 *      org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection sel) {
		this.selection = sel;
		// An empty selection falls back to the workbench window's selection, so a preselected
		// destination can still be found.
		if (sel.isEmpty()) {
			this.selection = getWindowSelection();
		}
		// Results in "de.vw.exam.client.assistance.help.ImportXMLReportWizard", or the subclass's
		// simple name instead.
		this.helpID = "de.vw.exam.client.assistance.help."
				+ getClass().getSimpleName();
	}

	
	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		// The help ID is attached to the shell only after super has created the page controls.
		RCPTools.setExamHelp(this.getContainer().getShell(), this.helpID);
	}
}
