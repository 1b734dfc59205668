/*
 * Creates a new Project in the database under a parent chosen on the page. A selected Project
 * becomes the parent directly, while a selected report project resolves to the root project of its
 * database. performFinish checks the name and the parent type before calling createProject. init
 * falls back to the workbench window selection when the wizard opens with an empty selection, and
 * the model browser view is refreshed afterwards.
 */
package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.view.RefreshReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.hibernate.HibernateException;

/**
 * The NewProjectWizard implements the creation process of a new Project. If a Project is already selected this one
 * becomes the parent of the new Project.
 * 
 *
 */
public class NewProjectWizard extends AbstractReportmanagerWizard implements INewWizard {

    private NewProjectWizardPage page;
    /**
     * This is the parent of the new project; createProject sets it from the selection.
     */
    private Project project = null;
    private IStructuredSelection selection = null;

    @Override
    public void addPages() {
        setWindowTitle("New Project");
        page = new NewProjectWizardPage("New Project", selection);
        page.setHelp(helpID);
        addPage(page);
    }

    @Override
    public boolean performFinish() {
        // Only an exactly empty name is rejected here.
        if ("".equals(page.getProjectName())) {
            page.setErrorMessage("Please enter a Name for the new Project.");
            return false;
        }
        // The parent must be a report project or a Project; any other selection keeps the wizard
        // open.
        if (!(page.getSelection().getFirstElement() instanceof IReportProject)
                && !(page.getSelection().getFirstElement() instanceof Project)) {
            page.setErrorMessage("Please select a parent element for the new Project.");
            return false;
        }
        createProject();
        // Finish reports success even when createProject only logged a failure.
        return true;
    }

    /**
     * Create a new project.
     */
    private void createProject() {
        try {
            final Object item = page.getSelection().getFirstElement();
            if (item instanceof Project) {
                project = (Project) item;
            }
            if (item instanceof IReportProject) {
                final DbConnection dbConnection = LazyLoadingReportProjectHelper.getDbConnection((IReportProject) item);
                // With no usable connection, project stays unset, and nothing is created apart
                // from the refresh.
                if ((dbConnection == null) || dbConnection.isInError()) {
                    Log.logger(this).error("Cannot create Project. Database connection is not established.");
                } else {
                    final DbSession session = dbConnection.createSession();
                    // This session only reads the root project; committing in finally ends the
                    // transaction even when the lookup throws.
                    session.setAutoFlushAtCommit(false);
                    session.beginTransaction();
                    try {
                        project = ProjectHome.getRootProject(session);
                    } finally {
                        session.commitTransaction();
                    }
                }
            }
        } catch (final HibernateException e) {
            Log.logger(this).error("Error evaluating parent Object.", e);
        }

        // create the Project in the model
        if (project != null) {
            final DbSession session = project.getDbConnection().createSession();
            // The session is kept open after commit so that the finally block is the single place
            // that closes it.
            session.setAutoCloseAtCommit(false);
            try {
                session.beginTransaction();
                final Project newProject = new Project();
                newProject.setName(page.getProjectName());
                newProject.setDescription(page.getProjectDescription());
                newProject.setParent(project);
                session.save(newProject);
                session.commitTransaction();
            } finally {
                session.close();
            }
        }
        // The view is refreshed even when no project was created.
        RefreshReportModelBrowserView.refresh();
    }

    @Override
    public void init(final IWorkbench workbench, final IStructuredSelection sel) {
        selection = sel;
        if (sel.isEmpty()) {
            // getWindowSelection returns null when the window selection is not structured.
            selection = getWindowSelection();
        }
        helpID = "de.vw.exam.client.assistance.help." + getClass().getSimpleName();
    }

    @Override
    public void createPageControls(final Composite pageContainer) {
        super.createPageControls(pageContainer);
        // The shell is reachable only after the page controls exist, so help is attached here
        // rather than in init.
        RCPTools.setExamHelp(getContainer().getShell(), helpID);
    }
}
