/*
 * Drives the registered new-report-project wizard, which connects a new workspace project to a
 * report database. fill opens the wizard with an empty selection, picks PostgreSQL and types every
 * connection field. type follows each setText with a KeyUp so the page validates again, and finish
 * clicks the enabled Finish button. The tests check three things: a successful finish creates an
 * open project whose stored properties and live connection match the input; a second connection
 * with the fixture's login to the same database is refused and leaves nothing behind; the page
 * rejects empty, taken or malformed values.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.project.configuration.ProjectConfigurationHelper;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Create a report project (connect a report database) through the registered NewReportProjectWizard. */
class NewReportProjectWizardTest {

    private WizardDialog dialog;

    @AfterEach
    void closeDialog() {
        if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed()) {
            dialog.close();
        }
    }

    @Test
    void wizardCreatesConnectedReportProject() throws Exception {
        String name = "wizard-" + System.currentTimeMillis();
        // The handle is taken before the project exists; the workspace creates the project only
        // when the wizard finishes.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // only one open project may use a database: the fixture's project is closed meanwhile
        ManagerUi.withFixtureClosed(() -> {
            try {
                // The login "report" is typed as both user and password, which the stored
                // properties below are checked against.
                fill(name, "report");
                finish();
                assertTrue(dialog.getShell() == null || dialog.getShell().isDisposed(), "wizard closed");
                assertTrue(project.isOpen());
                assertTrue(project.hasNature("de.exam.reportmanager.EXAMReportProject"));
                assertEquals("EXAM ReportManagerProject.", project.getDescription().getComment());
                assertEquals("report", DbFactory.getProjectProperty(project, "USER"));
                // The stored PWD differs from the typed password, and decryptString turns it back
                // into "report".
                assertNotEquals("report", DbFactory.getProjectProperty(project, "PWD"));
                assertEquals("report", DbFactory.decryptString(DbFactory.getProjectProperty(project, "PWD")));
                assertEquals("localhost", DbFactory.getProjectProperty(project, "HOST"));
                assertEquals("5432", DbFactory.getProjectProperty(project, "PORT"));
                assertEquals("report", DbFactory.getProjectProperty(project, "SCHEMA"));
                assertEquals("POSTGRESQL", DbFactory.getProjectProperty(project, "DBKIND"));
                // The service/SID field is disabled for PostgreSQL, so its property is stored
                // empty.
                assertEquals("", DbFactory.getProjectProperty(project, "SERVICE_OR_SID"));
                assertEquals("de.vw.exam.client.report.datamodel",
                        DbFactory.getProjectProperty(project, "DBPLUGINBUNDLENAME"));
                // The host is also written to the project's configuration file, where it is
                // checked separately.
                assertEquals("localhost",
                        ProjectConfigurationHelper.readReportPropertyFromConfigurationFile(project, "HOST"));
                DbConnection connection = DbFactory.getDbConnection(project);
                // The connection status message becomes the failure message, so the reason is
                // shown if the connection is down or in error.
                assertTrue(connection.isConnected() && !connection.isInError(), connection.getStatus().getMessage());
                ReportProject node = new ReportProject(project);
                // contains compares with equals, so a newly built ReportProject must match the
                // root's entry for the same workspace project.
                assertTrue(Arrays.asList(ReportProjectRootHelper.getInstance().getRoot().getProjects()).contains(node));
                ReportModelBrowserView browser = ManagerUi.browser();
                ManagerUi.selectInTree(browser, node);
                assertEquals(new StructuredSelection(node), browser.getTreeViewer().getSelection());
                Workbench.screenshot("new-report-project");
            } finally {
                // The finally sits inside the lambda, so the new project is deleted before
                // withFixtureClosed ends.
                ManagerUi.delete(project);
            }
        });
    }

    @Test
    void secondConnectionToTheSameDatabaseIsRefusedAndRemoved() throws Exception {
        IProject fixture = Workbench.reportProject();
        String name = "duplicate-" + System.currentTimeMillis();
        // The fixture project stays open here, so the wizard finds the database already in use
        // under the fixture's "reader" login.
        fill(name, "reader");
        finish();
        // A refused finish keeps the wizard open and shows its error on the page.
        assertFalse(dialog.getShell().isDisposed(), "wizard stays open");
        assertEquals("You are already connected to that database.", page().getErrorMessage());
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // The refused project does not remain in the workspace, and the next check confirms it is
        // not in the report-project root either.
        assertFalse(project.exists());
        assertFalse(Arrays.asList(ReportProjectRootHelper.getInstance().getRoot().getProjects())
                .contains(new ReportProject(project)));
        assertTrue(DbFactory.getDbConnection(fixture).isConnected(), "the first connection stays");
    }

    @Test
    void pageRefusesMissingOrTakenInput() throws Exception {
        // Starting from a complete page, each field is broken one at a time, so every error
        // message is tied to one field.
        fill("x-" + System.currentTimeMillis(), "report");
        List<Text> texts = texts();
        type(texts.get(0), "");
        assertFalse(page().isPageComplete());
        assertEquals("Enter a valid name for the connection.", page().getErrorMessage());
        // The fixture project's name is already taken in the workspace.
        type(texts.get(0), Workbench.reportProject().getName());
        assertFalse(page().isPageComplete());
        assertEquals("A Project with the given name already exists", page().getErrorMessage());
        type(texts.get(0), "y-" + System.currentTimeMillis());
        // "54x" is not a number, so the page reports an invalid port; the next line restores a
        // valid port before the schema is tested.
        type(texts.get(2), "54x");
        assertEquals("Enter a valid database port.", page().getErrorMessage());
        type(texts.get(2), "5432");
        type(texts.get(4), "");
        assertEquals("Enter a database schema name.", page().getErrorMessage());
        // Finish stays disabled while the page shows an error.
        assertFalse(finishButton().isEnabled());
    }

    /** Opens the registered wizard and fills its page: PostgreSQL on localhost:5432, schema report. */
    private void fill(String name, String login) throws Exception {
        INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
                .findWizard("newWizard.report.reportProject.nonRestricted").createWizard();
        // An empty selection opens the wizard with no preselected context.
        wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
        dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        CCombo kind = ManagerUi.widgets(dialog.getShell(), CCombo.class).get(0);
        // PostgreSQL is chosen by its label, so the test does not depend on the order of the combo
        // items.
        kind.select(Arrays.asList(kind.getItems()).indexOf("PostgreSQL"));
        // CCombo.select sends no Selection event, so one is fired to let the page adapt its
        // fields, such as disabling service/SID.
        kind.notifyListeners(SWT.Selection, new Event());
        List<Text> texts = texts();
        // name, host, port, service/SID, schema, user, password
        assertFalse(texts.get(3).isEnabled(), "PostgreSQL has no service or SID");
        type(texts.get(0), name);
        type(texts.get(1), "localhost");
        type(texts.get(2), "5432");
        type(texts.get(4), "report");
        // The same login value goes into both the user and the password fields.
        type(texts.get(5), login);
        type(texts.get(6), login);
        // String.valueOf turns a null error message into "null" for the assertion text.
        assertTrue(page().isPageComplete(), String.valueOf(page().getErrorMessage()));
    }

    private List<Text> texts() {
        return ManagerUi.widgets(dialog.getShell(), Text.class);
    }

    private WizardPage page() {
        return (WizardPage) dialog.getCurrentPage();
    }

    /**
     * setText fires Modify but not KeyUp, so a KeyUp is sent as well to make the page validate the
     * new value.
     */
    private static void type(Text text, String value) {
        text.setText(value);
        text.notifyListeners(SWT.KeyUp, new Event());
    }

    private Button finishButton() {
        for (Button button : ManagerUi.widgets(dialog.getShell(), Button.class)) {
            // The Finish button is found by the FINISH_ID stored as its widget data.
            if (Integer.valueOf(IDialogConstants.FINISH_ID).equals(button.getData())) {
                return button;
            }
        }
        throw new AssertionError("no finish button");
    }

    private void finish() {
        Button finish = finishButton();
        // A disabled Finish fails the assertion instead of being clicked through notifyListeners.
        assertTrue(finish.isEnabled());
        finish.notifyListeners(SWT.Selection, new Event());
        // The pause lets the wizard's finish work and any dialog closing be processed before the
        // test checks the result.
        Workbench.dispatch(300);
    }
}
