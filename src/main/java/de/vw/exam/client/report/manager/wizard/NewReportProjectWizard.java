/*
 * Creates a workspace project with a report nature and stores the database settings from the page
 * as project properties. It then opens a database connection with schema validation. The new
 * project is rejected if another open report project already has a connection with the same unique
 * key. Otherwise it is registered with the report root, its configuration is synced to a file, and
 * the browser view is refreshed. On a rejection or a caught exception, the project created here is
 * deleted and performFinish returns false, so the wizard stays open with an error message.
 */
package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.view.RefreshReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbKind;
import de.vw.exam.client.utilities.hibernate.project.configuration.ProjectConfigurationHelper;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.ProjectHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for the creation of a new ReportProject
 * 
 */
public class NewReportProjectWizard extends AbstractReportmanagerWizard implements INewWizard {

    private NewReportProjectWizardPage page;

    @Override
    public void addPages() {
        // The title is set here and not in init, so it appears only once pages are added.
        setWindowTitle("New ReportProject");
        page = new NewReportProjectWizardPage("ReportProject", "ReportProject", null);
        page.setHelp(helpID);
        addPage(page);
    }

    /**
     * page is created in addPages, so calling this earlier throws a NullPointerException.
     */
    public void setLinkDefaultValues(String server, String port, String schema, String serviceName) {
        page.setLinkDefaultValues(server, port, schema, serviceName);
    }

    @Override
    public boolean performFinish() {
        try {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            IProject project = root.getProject(page.getProjectName());
            // Names already in use are rejected before anything is created, so the cleanup code
            // below only ever deletes a project this method created.
            if (project.exists()) {
                page.setErrorMessage("A Project with given name already exists.");
                return false;
            }
            IProjectDescription desc = ResourcesPlugin.getWorkspace().newProjectDescription(page.getProjectName());
            desc.setName(page.getProjectName());
            desc.setComment("EXAM ReportManagerProject.");
            desc.setNatureIds(new String[] { "de.exam.reportmanager.EXAMReportProject" });
            project.create(desc, null);
            // IProject.create leaves a new project closed, and the properties below need it open.
            if (!ProjectHelper.isOpen(project)) {
                project.open(null);
            }
            // For database kinds other than the two Oracle ones, SERVICE_OR_SID is stored as an
            // empty string.
            String sid = "";
            if (page.getType().equals(DbKind.ORACLE_SERVICE) || page.getType().equals(DbKind.ORACLE_SID)) {
                sid = page.getServiceOrSID();
            }
            DbFactory.setProjectProperty(project, "USER", page.getDbUsername());
            // Only the password goes through the encrypting setter; all other values are stored as
            // given.
            DbFactory.encryptProjectProperty(project, "PWD", page.getPwd());
            DbFactory.setProjectProperty(project, "HOST", page.getServer());
            DbFactory.setProjectProperty(project, "PORT", page.getPort());
            DbFactory.setProjectProperty(project, "SCHEMA", page.getSchema());
            DbFactory.setProjectProperty(project, "DBKIND", page.getType().name());
            DbFactory.setProjectProperty(project, "DBPLUGINBUNDLENAME", "de.vw.exam.client.report.datamodel");
            DbFactory.setProjectProperty(project, "SERVICE_OR_SID", sid);
            Properties props = new Properties();
            // Schema validation is requested only for this connection through the props passed
            // below.
            props.setProperty("de.vw.exam.client.utilities.hibernate.schema.validation", Boolean.TRUE.toString());
            // start connection
            DbConnection c = DbFactory.createDbConnectionShowingProgressDialog(project, props, getShell());
            // iterate over all open ReportProjectes and check if a
            // connection to the same
            // database already exists
            for (IReportProject prj : de.vw.exam.client.report.datamodel.project.ProjectHelper.getProjects()) {
                IProject p = prj.convert();
                // The new project is skipped, and so are closed projects, whose connections are
                // not looked up.
                if (!p.equals(project) && ProjectHelper.isOpen(p)) {
                    DbConnection connection = DbFactory.getDbConnection(p);
                    // When either connection is null, no comparison is made, and the new project
                    // goes on to be registered.
                    if (connection != null && c != null && connection.getUniqueKey().equals(c.getUniqueKey())) {
                        page.setErrorMessage("You are already connected to that database.");
                        // close the connection just established
                        c.dispose();
                        // close the just created project
                        project.close(null);
                        // delete the just created project
                        project.delete(true, true, null);
                        // The connection, the open project and its contents are all removed before
                        // returning, so a second attempt with the same name does not fail the
                        // exists check.
                        return false;
                    }
                }
            }
            // no problems: add project to root
            ReportProjectRootHelper.getInstance().getRoot().projectCreated(project);
            // Syncing runs only after the project has been registered with the root.
            ProjectConfigurationHelper.syncProjectConfigurationFromOpenedProjectToFile(project);
            RefreshReportModelBrowserView.refresh();
            return true;
        } catch (InvocationTargetException | InterruptedException | CoreException e) {
            // Errors from creating, opening or connecting are logged and shown on the page. The
            // partly created project is removed and the method returns false, so the wizard stays open.
            Log.logger(this).error(e.getMessage(), e);
            // The exception message is appended so the user sees the underlying cause on the page.
            page.setErrorMessage("The ReportProject could not be created: " + e.getMessage());
            // The project is looked up again by name, because the variable from the try block is
            // out of scope; if the failure came before create, it does not exist and nothing is
            // deleted.
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(page.getProjectName());
            try {
                if (project.exists()) {
                    // The first true also deletes the project's contents on disk, and the second
                    // forces deletion even if resources are out of sync.
                    project.delete(true, true, null);
                }
            } catch (CoreException ce) {
                // A failed deletion is only logged, so the page keeps the original error message.
                Log.logger(this).error(ce.getMessage(), ce);
            }
        }
        return false;
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // The selection is ignored; this wizard only needs the help ID, which addPages passes on
        // to the page.
        helpID = "de.vw.exam.client.assistance.help." + this.getClass().getSimpleName();
    }

    /**
     * Extended to set a Help context initially, has to happen after the container has been retrieved.
     */
    @Override
    public void createPageControls(Composite pageContainer) {
        super.createPageControls(pageContainer);
        // The help context is attached after super.createPageControls, when the container and its
        // shell are available.
        RCPTools.setExamHelp(getContainer().getShell(), helpID);
    }

}
