/*
 * Lets the user check tests in the report project tree and then schedules a background job that
 * imports their test case durations. The workbench calls init before addPages, so the title,
 * banner image, help id and initial selection are set first, and the single page is built from
 * that selection. The help id is attached to the dialog shell only in createPageControls, once a
 * container exists.
 */
package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.manager.job.ImportTestCaseDurationJob;
import de.vw.exam.client.utilities.util.image.ImageConstants;
import de.vw.exam.client.utilities.util.image.ImageHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for importing the TestCaseDuration from another Report.
 *
 *
 */
public class ImportTestDurationFromReportWizard extends AbstractReportmanagerWizard implements IImportWizard {

    private static final String TITLE = "Import TestCaseDuration";
    private ImportTestDurationFromReportWizardPage page;
    private IStructuredSelection initialSelection;

    @Override
    public void addPages() {
        page = new ImportTestDurationFromReportWizardPage("Import TestCaseDuration from a Report", "Import TestCaseDuration", ImageHelper
                .getImageDescriptor(ImageConstants.WIZBAN_IMPORT_PROJECT), initialSelection);
        page.setHelp(helpID);
        addPage(page);
    }

    @Override
    public void init(final IWorkbench workbench, final IStructuredSelection selection) {
        setWindowTitle(TITLE);
        setDefaultPageImageDescriptor(ImageHelper.getImageDescriptor(ImageConstants.WIZBAN_IMPORT_PROJECT));
        setNeedsProgressMonitor(true);
        // The help id is the fixed prefix plus the simple class name, ending in
        // ImportTestDurationFromReportWizard. It is assigned directly because no container exists
        // yet for setHelpID to use.
        helpID = "de.vw.exam.client.assistance.help." + getClass().getSimpleName();
        initialSelection = selection;
    }

    @Override
    public boolean performFinish() {
        // The page hands back the checked tests reloaded in read-only sessions and ordered by
        // report time. The job processes them after the wizard closes, so finish returns true
        // without waiting for it.
        final Job impJob = new ImportTestCaseDurationJob(page.getSelectedTests());
        impJob.schedule();
        return true;
    }

    @Override
    public void createPageControls(final Composite pageContainer) {
        super.createPageControls(pageContainer);
        // The container and its shell exist only after super has built the page controls.
        RCPTools.setExamHelp(getContainer().getShell(), helpID);
    }

}
