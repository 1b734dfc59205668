/*
 * Exercises the workbench delete command in the Report Model Browser. An element is selected in
 * the table below its container, and a handler that answers the "Confirm deletion" dialog is
 * registered. The command is then executed, and the test waits for DeleteReportJob to finish
 * before reading the database in a fresh transaction. The handler has to be armed before execute
 * because the confirmation dialog is modal.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.manager.job.DeleteReportJob;
import de.vw.exam.client.report.manager.util.Clipboard;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

/** Delete reports and projects in the Report Model Browser (DeleteCommand with its confirmation). */
class DeleteTest {

    /**
     * The standard workbench delete command id; it reaches the browser's delete handler because
     * the browser is the active part.
     */
    private static final String DELETE = "org.eclipse.ui.edit.delete";

    @Test
    void confirmedDeleteRemovesTheReport() throws Exception {
        Report report = Workbench.importReport("delete-" + System.currentTimeMillis());
        ReportModelBrowserView browser = ManagerUi.browser();
        ReportProject node = ManagerUi.fixture();
        ManagerUi.selectInTable(browser, node, report);
        ManagerUi.onShell("Confirm deletion", shell -> ManagerUi.press(shell, "Yes"));
        ManagerUi.execute(DELETE);
        // The removal happens in the job rather than in the command, so the job is joined before
        // asserting.
        ManagerUi.joinJobs(DeleteReportJob.class);
        // report() loads the report again in a new session, so null shows the row is gone, not
        // just a cached copy.
        assertNull(ManagerUi.report(node.convert(), report.getId()));
        // The table refreshes after the job, so its texts are polled rather than read once.
        ManagerUi.waitUntil("report gone from the table",
                () -> !ManagerUi.tableTexts(browser, 0).contains(report.getName()));
        Workbench.screenshot("report-deleted");
    }

    @Test
    void declinedDeleteKeepsReportAndClipboard() throws Exception {
        Report report = Workbench.importReport("keep-" + System.currentTimeMillis());
        ReportModelBrowserView browser = ManagerUi.browser();
        ReportProject node = ManagerUi.fixture();
        ManagerUi.selectInTable(browser, node, report);
        // Copying first puts the report on the clipboard; declining the deletion must leave that
        // content as it was.
        ManagerUi.execute("org.eclipse.ui.edit.copy");
        ManagerUi.onShell("Confirm deletion", shell -> ManagerUi.press(shell, "No"));
        ManagerUi.execute(DELETE);
        ManagerUi.joinJobs(DeleteReportJob.class);
        assertNotNull(ManagerUi.report(node.convert(), report.getId()));
        assertEquals(List.of(report), Clipboard.getClipboard().getContent());
        // Clears the shared clipboard so later tests do not start with this report on it.
        Clipboard.getClipboard().clear();
    }

    @Test
    void deletingAProjectDeletesItsReportsAndSubProjects() throws Exception {
        Report report = Workbench.importReport("nested-" + System.currentTimeMillis());
        Project parent = ManagerUi.subProject("delete-parent", null);
        Project child = ManagerUi.subProject("delete-child", parent);
        // The report sits two levels below the deleted parent, so its absence shows that deletion
        // reaches nested content.
        ManagerUi.moveTo(report, child);
        ReportModelBrowserView browser = ManagerUi.browser();
        ManagerUi.selectInTable(browser, ManagerUi.fixture(), parent);
        ManagerUi.onShell("Confirm deletion", shell -> ManagerUi.press(shell, "Yes"));
        ManagerUi.execute(DELETE);
        ManagerUi.joinJobs(DeleteReportJob.class);
        IProject project = Workbench.reportProject();
        assertNull(ManagerUi.report(project, report.getId()));
        // get returns null for a missing id, so null confirms that each project row was removed.
        assertNull(ManagerUi.read(project, s -> s.get(Project.class, parent.getId())));
        assertNull(ManagerUi.read(project, s -> s.get(Project.class, child.getId())));
        assertFalse(ManagerUi.tableTexts(browser, 0).contains(parent.getName()));
    }

    @Test
    void readerCannotDeleteAProjectItMayOnlyRead() throws Exception {
        Project project = ManagerUi.subProject("reader-delete", null);
        // The reader login can only have a project of its own while the fixture's project is
        // closed.
        ManagerUi.withFixtureClosed(() -> {
            IProject reader = ManagerUi.loginProject("reader");
            try {
                ReportModelBrowserView browser = ManagerUi.browser();
                // The reader's project is the container, and the target is reloaded through it so
                // that the table holds the matching element.
                ManagerUi.selectInTable(browser, new ReportProject(reader), ManagerUi.as(reader, project));
                // Yes is answered in case the dialog appears, so that only the rights check can
                // keep the project.
                ManagerUi.onShell("Confirm deletion", shell -> ManagerUi.press(shell, "Yes"));
                ManagerUi.execute(DELETE);
                ManagerUi.joinJobs(DeleteReportJob.class);
            } finally {
                ManagerUi.delete(reader);
            }
        });
        // Checked after the fixture has been reopened, through its administrator connection.
        assertNotNull(ManagerUi.read(Workbench.reportProject(), s -> s.get(Project.class, project.getId())),
                "deleting a project needs the write right on it");
    }
}
