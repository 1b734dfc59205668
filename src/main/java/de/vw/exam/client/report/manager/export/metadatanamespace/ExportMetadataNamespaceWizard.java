package de.vw.exam.client.report.manager.export.metadatanamespace;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizard;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * A Wizard for exporting {@link MetadataNamespace} from a {@link MetadataConfiguration} of a Reportproject.
 */
public class ExportMetadataNamespaceWizard extends AbstractReportmanagerWizard implements IExportWizard {

    // CHECKSTYLE:OFF
    private ExportMetadataNamespaceWizardPage page;
    private IStructuredSelection theSelection;
// CHECKSTYLE:ON

    /**
     * Constructor
     */
    public ExportMetadataNamespaceWizard() {
        super();
        setWindowTitle("Export MetadataNamespaces");
    }

    @Override
    public void addPages() {
        // Relies on init having stored the selection before pages are added.
        final Object firstSelectedElement = this.theSelection.getFirstElement();
        IReportProject reportProject = null;
        if (firstSelectedElement instanceof IReportProject) {
            // user selected a whole project: use it
            reportProject = (IReportProject)firstSelectedElement;

        } else if (firstSelectedElement instanceof ReportModelEntity) {
            // a ReportModelEntity is selected: Use its parent project
            final DbConnection dbConnection = ((ReportModelEntity)firstSelectedElement).getDbConnection();
            // An entity without a DB connection leaves the project null, and the page then starts
            // with an empty table.
            reportProject = dbConnection == null ? null : ProjectHelper.getReportProjectForIProject(dbConnection.getProject());
        } else {
            // nothing of relevance has been selected: Use the first open Report Project (if there is exactly one)
            final IReportProject[] openReportProjects = ProjectHelper.getOpenReportProjects();
            // With zero or several open report projects, none is preselected.
            if (openReportProjects.length == 1) {
                reportProject = openReportProjects[0];
            }
        }
        this.page = new ExportMetadataNamespaceWizardPage("Export MetadataNamespaces", reportProject);
        // helpID is set in init, so it is already available here.
        this.page.setHelp(this.helpID);
        addPage(this.page);

        super.addPages();

    }

    @Override
    public void init(final IWorkbench wb, final IStructuredSelection selection) {
        // The help ID is derived from the class name, e.g.
        // "de.vw.exam.client.assistance.help.ExportMetadataNamespaceWizard".
        this.helpID = "de.vw.exam.client.assistance.help." + getClass().getSimpleName();

        this.theSelection = selection;
    }

    @Override
    public void createPageControls(final Composite pageContainer) {
        super.createPageControls(pageContainer);

        // register the help context on the wizard shell
        RCPTools.setExamHelp(getContainer().getShell(), this.helpID);
    }

    @Override
    public boolean performFinish() {
        final ExportMetadataNamespacesJob job =
            new ExportMetadataNamespacesJob(this.page.getReportProject(), this.page.getMetadataNamespacesToExport(),
                this.page.isExportAllMetadataConfigurations(), this.page.getTargetFile());
        // Finish only schedules the job, so the wizard closes at once. Export errors occur later
        // in the job, not here.
        job.schedule(); // start as soon as possible in the background
        return true;
    }
}
