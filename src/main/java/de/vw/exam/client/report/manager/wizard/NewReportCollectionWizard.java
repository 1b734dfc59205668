/*
 * Defines a wizard that builds a report collection from source reports and optional metadata and
 * schedules a background job to create it. init stores the workbench selection and builds the help
 * ID, and addPages then uses both to set up the single page, so init must run first. performFinish
 * reads the values from the page, rejects a missing name or target, and chooses a job constructor
 * depending on whether metadata was given. Its dialog settings come from one named section, which
 * is shared across runs.
 */
package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.job.CreateNewReportCollectionJob;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard to create a new ReportCollection from a list of srcReports or metadatas into a reportproject collection model.
 * 
 */
public class NewReportCollectionWizard extends AbstractReportmanagerWizard implements INewWizard {

    private static final String NEW_REPORT_COLLECTION_WIZARD_SECTION = "de.vw.exam.client.report.manager.NewReportCollectionWizard";

    private IStructuredSelection selection = null;

    private NewReportCollectionWizardPage page;

    public NewReportCollectionWizard() {
        IDialogSettings workbenchSettings = Activator.getDefault().getDialogSettings();
        // The section is created the first time and reused afterwards, so values the page stores
        // there survive between wizard runs.
        IDialogSettings section = workbenchSettings.getSection(NEW_REPORT_COLLECTION_WIZARD_SECTION);
        if (section == null) {
            section = workbenchSettings.addNewSection(NEW_REPORT_COLLECTION_WIZARD_SECTION);
        }
        setDialogSettings(section);
    }

    @Override
    public void addPages() {
        page = new NewReportCollectionWizardPage(this.selection);
        page.setHelp(helpID);
        addPage(page);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection sel) {
        this.selection = sel;
        // With the simple class name, this yields an ID ending in NewReportCollectionWizard.
        helpID = "de.vw.exam.client.assistance.help." + this.getClass().getSimpleName();
        setWindowTitle("New ReportCollection");
    }

    /**
     * Extended to set a Help context initially, has to happen after the container has been retrieved.
     */
    @Override
    public void createPageControls(Composite pageContainer) {
        super.createPageControls(pageContainer);
        RCPTools.setExamHelp(getContainer().getShell(), helpID);
    }

    @Override
    public boolean performFinish() {
        // page.finish() runs before any value is read or checked.
        page.finish();
        String name = page.getCollectionName();
        if (name == null || name.isEmpty()) {
            // Returning false keeps the wizard open and does not schedule a job.
            return false;
        }
        Object project = page.getTargetProject();
        if (project == null) {
            return false;
        }
        List<Report> reports = page.getSourceReports();
        List<Metadata> metadatas = page.getMetadatas();
        CreateNewReportCollectionJob job = null;

        // An empty metadata list selects the constructor without metadata; getMetadatas must not
        // return null, since size() is called on it.
        if (metadatas.size() == 0) {
            job = new CreateNewReportCollectionJob(name, project, reports);
        } else {
            job = new CreateNewReportCollectionJob(name, project, reports, metadatas);
        }

        // A user job is shown to the user with its progress. The wizard closes as soon as the job
        // is scheduled, so errors inside the job never reach this method.
        job.setUser(true);
        job.setOpenEditor(page.isOpenEditor());
        job.schedule();
        return true;
    }
}
