/*
 * Export wizard for CSV measurement data whose single own page does the work. The workbench calls
 * init before addPages, so the page receives the stored selection and the help ID built there.
 * performFinish hands completion to that page.
 */
package de.vw.exam.client.report.manager.export.csv;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizard;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ExportCSVMeasuredataWizard extends AbstractReportmanagerWizard implements IExportWizard
{
	private ExportCSVMeasuredataWizardPage page;
	private IStructuredSelection selection;

	private static final String EXPORT_CSV_SECTION = "ExportCSVMeasuredataWizard"; //$NON-NLS-1$

	
	public ExportCSVMeasuredataWizard()
	{
		setWindowTitle("Export CSV Measuredata");
		
		IDialogSettings workbenchSettings = Activator.getDefault().getDialogSettings();
		IDialogSettings section = workbenchSettings.getSection(EXPORT_CSV_SECTION);
		// Settings persist in a named section of the plug-in's dialog settings, which is created
		// the first time it is missing.
		if (section == null)
		{
			section = workbenchSettings.addNewSection(EXPORT_CSV_SECTION);
		}

		setDialogSettings(section);
	}

	
	@Override
	public void addPages()
	{
		page = new ExportCSVMeasuredataWizardPage("Export CSV Measuredata", selection);
		page.setHelp(helpID);
		addPage(page);
		super.addPages();
	}


	@Override
	public boolean performFinish()
	{
		return page.finish();
	}


	@Override
	public void init(IWorkbench workbench, IStructuredSelection sel)
	{
		this.selection = sel;
		if (sel.isEmpty())
			selection = getWindowSelection();
		// E.g. "de.vw.exam.client.assistance.help.ExportCSVMeasuredataWizard" for this class; a
		// subclass gets an ID with its own name.
		helpID = "de.vw.exam.client.assistance.help." + getClass().getSimpleName();
	}

	
	@Override
	public void createPageControls(Composite pageContainer)
	{
		super.createPageControls(pageContainer);
		// Runs after super has created the page controls, so the container's shell exists when
		// help is attached.
		RCPTools.setExamHelp(getContainer().getShell(), helpID);
	}
}
