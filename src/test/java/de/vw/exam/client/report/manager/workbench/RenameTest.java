/*
 * Drives the platform rename command against reports and report projects. Each test selects an
 * element in a view and gives ManagerUi.onShell a callback for the "Rename" dialog before
 * ManagerUi.execute runs the command, since running the command is what opens that dialog. The
 * tests then check the stored name, the refreshed views and, for a project, the workspace, the
 * database connection and a test-runner preference. Tests share no state; each imports its own
 * report, with the millisecond clock appended to its name so runs never reuse a name.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportRoot;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbFactory;

import java.util.Arrays;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.Preferences;
import org.junit.jupiter.api.Test;

/** Rename through the RenameHandler of org.eclipse.ui.edit.rename. */
class RenameTest {

    /**
     * The generic platform rename command id; which handler answers it depends on the element
     * selected when it runs.
     */
    private static final String RENAME = "org.eclipse.ui.edit.rename";

    @Test
    void renameDialogRenamesTheReport() throws Exception {
        Report report = Workbench.importReport("rename-" + System.currentTimeMillis());
        String newName = report.getName() + "-renamed";
        ReportModelBrowserView browser = ManagerUi.browser();
        ReportProject node = ManagerUi.fixture();
        // The table selection decides which element the command acts on, so it is set before the
        // dialog callback and the command.
        ManagerUi.selectInTable(browser, node, report);
        // The callback checks that the dialog is prefilled with the current name, then types the
        // new name and confirms.
        ManagerUi.onShell("Rename", shell -> {
            Text text = ManagerUi.widgets(shell, Text.class).get(0);
            assertEquals(report.getName(), text.getText());
            text.setText(newName);
            ManagerUi.press(shell, "OK");
        });
        ManagerUi.execute(RENAME);
        // Reads the report again by id under the fixture's project, so the new name is checked in
        // storage and not only in a widget.
        assertEquals(newName, ManagerUi.report(node.convert(), report.getId()).getName());
        // The table refreshes after the command returns, so the test polls instead of reading the
        // table at once.
        ManagerUi.waitUntil("new name listed", () -> ManagerUi.tableTexts(browser, 0).contains(newName));
        browser.getTableViewer().setSelection(new StructuredSelection(report), true);
        Workbench.screenshot("report-renamed");
    }

    @Test
    void reportRenamedInItsExplorerShowsItsNewNameThere() throws Exception {
        Report report = Workbench.importReport("shown-" + System.currentTimeMillis());
        String newName = report.getName() + "-renamed";
        // The explorer's tree input wraps its own Report object, which is the one selected below
        // rather than the imported instance.
        ReportExplorerView explorer = ReportExplorerManager.getInstance().openReport(report);
        Report shown = ((ReportRoot) explorer.getTreeViewer().getInput()).getReport();
        ReportUi.select(explorer, shown);
        // The handler reads the page selection, so the test waits until its first element is that
        // exact object, compared by identity.
        ManagerUi.waitUntil("report selected", () -> ManagerUi.page().getSelection() instanceof StructuredSelection
                && ((StructuredSelection) ManagerUi.page().getSelection()).getFirstElement() == shown);
        ManagerUi.onShell("Rename", shell -> {
            ManagerUi.widgets(shell, Text.class).get(0).setText(newName);
            ManagerUi.press(shell, "OK");
        });
        ManagerUi.execute(RENAME);
        // The tree label only has to start with the new name, since the label may carry more text
        // after it.
        ManagerUi.waitUntil("new name shown", () -> explorer.getTreeViewer().getTree().getItem(0).getText().startsWith(newName));
        // A second rename must offer the new name, which proves the explorer's object was updated
        // as well; Cancel leaves it unchanged.
        ManagerUi.onShell("Rename", shell -> {
            assertEquals(newName, ManagerUi.widgets(shell, Text.class).get(0).getText(), "offered again");
            ManagerUi.press(shell, "Cancel");
        });
        ManagerUi.execute(RENAME);
    }

    @Test
    void emptyNameAndSeveralElementsAreRefused() throws Exception {
        Report report = Workbench.importReport("noname-" + System.currentTimeMillis());
        Report other = Workbench.importReport("other-" + System.currentTimeMillis());
        ReportModelBrowserView browser = ManagerUi.browser();
        ReportProject node = ManagerUi.fixture();
        ManagerUi.selectInTable(browser, node, report);
        // A one-element array lets the dialog callback hand the button state back out of the
        // lambda.
        boolean[] okEnabled = { true };
        ManagerUi.onShell("Rename", shell -> {
            Text text = ManagerUi.widgets(shell, Text.class).get(0);
            text.setText("");
            // Fires a Modify event explicitly so the dialog's validation has run before the OK
            // button's state is read.
            text.notifyListeners(SWT.Modify, new Event());
            for (Button button : ManagerUi.widgets(shell, Button.class)) {
                // The mnemonic ampersand is stripped, so a label of "&OK" also matches.
                if (button.getText().replace("&", "").equals("OK")) {
                    okEnabled[0] = button.isEnabled();
                }
            }
            ManagerUi.press(shell, "Cancel");
        });
        ManagerUi.execute(RENAME);
        // Checked only after the command returns, since the callback merely records the state and
        // cancels.
        assertFalse(okEnabled[0], "OK is disabled for an empty name");
        // Cancel must leave the stored name untouched.
        assertEquals(report.getName(), ManagerUi.report(node.convert(), report.getId()).getName());

        // With two reports selected the command is disabled, so execute throws NotEnabledException
        // instead of opening the dialog.
        ManagerUi.selectInTable(browser, node, report, other);
        assertThrows(NotEnabledException.class, () -> ManagerUi.execute(RENAME));
    }

    @Test
    void renamingAReportProjectMovesTheWorkspaceProject() throws Exception {
        // Runs with the fixture project closed, and the test works on a project logged in as
        // "report".
        ManagerUi.withFixtureClosed(() -> {
            IProject project = ManagerUi.loginProject("report");
            String newName = project.getName() + "-renamed";
            IProject renamed = ResourcesPlugin.getWorkspace().getRoot().getProject(newName);
            // The test runner's instance-scope preferences; ReportTargetName is pointed at the
            // project so the test can check that the rename updates it.
            Preferences runner = Platform.getPreferencesService().getRootNode().node("instance")
                    .node("de.vw.exam.client.execution.testrunner");
            runner.put("ReportTargetName", project.getName());
            try {
                ReportModelBrowserView browser = ManagerUi.browser();
                // A project is selected in the browser's tree, not its table, so the command gets
                // a ReportProject.
                ManagerUi.selectInTree(browser, new ReportProject(project));
                ManagerUi.onShell("Rename", shell -> {
                    ManagerUi.widgets(shell, Text.class).get(0).setText(newName);
                    ManagerUi.press(shell, "OK");
                });
                ManagerUi.execute(RENAME);
                // The old workspace project must be gone, the renamed one open, and its database
                // connection connected again.
                assertFalse(project.exists());
                assertTrue(renamed.isOpen());
                assertTrue(DbFactory.getDbConnection(renamed).isConnected(), "the connection is opened again");
                // The report project root must list the renamed project and no longer the old one.
                assertTrue(Arrays.asList(ReportProjectRootHelper.getInstance().getRoot().getProjects())
                        .contains(new ReportProject(renamed)));
                assertFalse(Arrays.asList(ReportProjectRootHelper.getInstance().getRoot().getProjects())
                        .contains(new ReportProject(project)));
                assertEquals(newName, runner.get("ReportTargetName", ""), "the test runner's report target follows");
            } finally {
                runner.remove("ReportTargetName");
                ManagerUi.delete(project);
                ManagerUi.delete(renamed);
            }
        });
    }
}
