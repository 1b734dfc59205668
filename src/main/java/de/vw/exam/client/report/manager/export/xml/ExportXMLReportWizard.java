/*
 * Builds a workbench export wizard that turns selected Reports and Projects into XML through
 * ExportXMLReportWizardPage. The constructor binds the wizard to its own dialog-settings section
 * so page options persist between runs. init captures the selection and derives the help ID, and
 * addPages then hands both to the page it creates, so the workbench must call init before
 * addPages. Finishing is delegated entirely to the page.
 */
package de.vw.exam.client.report.manager.export.xml;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizard;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Export XML Report Wizard for exporting reports and projects.
 * 
 */
public class ExportXMLReportWizard extends AbstractReportmanagerWizard implements IExportWizard {

	private static final String EXPORT_XML_SECTION = "ExportXMLReportWizard";

	private IStructuredSelection selection;

	private ExportXMLReportWizardPage page;

	/**
	 * Constructs an ExportXMLReportWizard.
	 * 
	 */
	public ExportXMLReportWizard() {
		super();
		setWindowTitle("Export XML Report");
		final IDialogSettings workbenchSettings = Activator.getDefault().getDialogSettings();
		// getSection returns null on first use, so the section is created once and reused by later
		// wizard runs.
		IDialogSettings section = workbenchSettings.getSection(EXPORT_XML_SECTION);
		if (section == null) {
			section = workbenchSettings.addNewSection(EXPORT_XML_SECTION);
		}
		setDialogSettings(section);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void addPages() {
		// Depends on selection and helpID having been set by init.
		page = new ExportXMLReportWizardPage("Export XML Report", selection);
		page.setHelp(helpID);
		addPage(page);
		// The own page is added before any pages the base class adds, so it comes first.
		super.addPages();
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public boolean performFinish() {
		// The page returns false when the destination is rejected, which keeps the wizard open.
		return page.finish();
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection objects) {
		selection = objects;
		// An empty selection falls back to the window selection, so the page still gets
		// candidates.
		if (objects.isEmpty()) {
			selection = getWindowSelection();
		}
		// getClass makes this per class, e.g.
		// "de.vw.exam.client.assistance.help.ExportXMLReportWizard" here, or a subclass's own
		// simple name.
		helpID = "de.vw.exam.client.assistance.help." + this.getClass().getSimpleName();
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void createPageControls(final Composite pageContainer) {
		super.createPageControls(pageContainer);
		// The shell only exists once the container has built its controls, so help is attached
		// after super.
		RCPTools.setExamHelp(getContainer().getShell(), helpID);
	}

}
