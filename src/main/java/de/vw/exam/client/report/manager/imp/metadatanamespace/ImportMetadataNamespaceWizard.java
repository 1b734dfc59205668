/*
 * Import wizard for metadata definitions. It gathers report projects from the workbench selection
 * and passes them to its single page as preselected targets. On finish it schedules a background
 * job with the page's file, checked projects and overwrite flag. init must run before addPages,
 * because addPages walks the stored selection and the page uses the help id that init sets.
 */
package de.vw.exam.client.report.manager.imp.metadatanamespace;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizard;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public class ImportMetadataNamespaceWizard extends AbstractReportmanagerWizard implements IImportWizard {

	private ImportMetadataNamespaceWizardPage page;
	private IStructuredSelection theSelection;

	public ImportMetadataNamespaceWizard() {
		super();
		setWindowTitle("Import MetadataDefinitions"); //$NON-NLS-1$
	}

	@Override
	public void addPages() {
		final Set<IReportProject> reportProjectsToImportTo = new HashSet<>();
		// Relies on init having stored the selection; if init has not run, this loop dereferences
		// a null field.
		for (final Iterator<?> iterator = this.theSelection.iterator(); iterator.hasNext();) {
			final Object selectedElement = iterator.next();
			if (selectedElement instanceof IReportProject) {
				reportProjectsToImportTo.add((IReportProject) selectedElement);
			} else if (selectedElement instanceof ReportModelEntity) {
				// For a model entity, the target is the project behind its database connection. An
				// entity without a connection adds a null entry to the set.
				final DbConnection dbConnection = ((ReportModelEntity) selectedElement).getDbConnection();
				reportProjectsToImportTo.add(dbConnection == null ? null : (IReportProject) dbConnection.getProject());
			}
		}
		this.page = new ImportMetadataNamespaceWizardPage("Import MetadataDefinitions", reportProjectsToImportTo); //$NON-NLS-1$
		this.page.setHelp(this.helpID);
		addPage(this.page);
		// The import page is added first, so it comes before any pages the base class adds.
		super.addPages();
	}

	@Override
	public void init(final IWorkbench workbench, final IStructuredSelection selection) {
		this.helpID = "de.vw.exam.client.assistance.help." + getClass().getSimpleName(); //$NON-NLS-1$
		this.theSelection = selection;
	}

	@Override
	public void createPageControls(final Composite pageContainer) {
		super.createPageControls(pageContainer);
		// Help is bound to the shell only after the page controls exist, since getContainer is
		// needed to reach the shell.
		RCPTools.setExamHelp(getContainer().getShell(), this.helpID);
	}

	@Override
	public boolean performFinish() {
		// The page values are read here on the UI thread, and the job only receives copies of
		// them. Returning true closes the wizard at once, so import errors show up only through
		// the job's status.
		final ImportMetadataNamespacesJob job =
				new ImportMetadataNamespacesJob(this.page.getTargetReportProjects(), this.page.getSourceFile(),
						this.page.isOverwriteExistingMetadataNamespaces());
		job.schedule();
		return true;
	}

}
