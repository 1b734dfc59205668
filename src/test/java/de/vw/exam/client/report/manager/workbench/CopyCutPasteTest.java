/*
 * Runs the workbench copy, cut and paste commands against the Report Model Browser, then checks
 * the shared Clipboard and the reports under each project. A copy pastes a new report with its own
 * id. A cut marks the report, and the paste then moves it. A second login shows that paste is
 * enabled only where that user may write. Paste runs as a CopyJob, so tests join those jobs before
 * reading projects back. The clipboard is emptied after every test because all tests share it.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.manager.adapter.workbench.ReportWorkbenchAdapter;
import de.vw.exam.client.report.manager.job.CopyJob;
import de.vw.exam.client.report.manager.util.Clipboard;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Copy, cut and paste reports between projects of the Report Model Browser. */
class CopyCutPasteTest {

    /**
     * Standard workbench command ids; each is executed against the current selection, the same way
     * the Edit menu runs it.
     */
    private static final String COPY = "org.eclipse.ui.edit.copy";
    private static final String CUT = "org.eclipse.ui.edit.cut";
    private static final String PASTE = "org.eclipse.ui.edit.paste";

    @AfterEach
    void emptyClipboard() {
        Clipboard.getClipboard().clear();
    }

    @Test
    void copiedReportIsPastedIntoASubProject() throws Exception {
        Report report = Workbench.importReport("copy-" + System.currentTimeMillis());
        Project target = ManagerUi.subProject("paste-target", null);
        ReportModelBrowserView browser = ManagerUi.browser();
        ManagerUi.selectInTable(browser, ManagerUi.fixture(), report);
        ManagerUi.execute(COPY);
        // After a copy the clipboard holds just the report, and its action is 0; a cut sets action
        // 1.
        assertEquals(List.of(report), Clipboard.getClipboard().getContent());
        assertEquals(0, Clipboard.getClipboard().getAction());

        ManagerUi.selectInTree(browser, target);
        ManagerUi.execute(PASTE);
        // Paste works in a CopyJob, so the target is read only after those jobs are joined.
        ManagerUi.joinJobs(CopyJob.class);
        List<Report> pasted = reportsOf(target);
        assertEquals(1, pasted.size());
        assertEquals(report.getName(), pasted.get(0).getName());
        // The pasted report keeps the name but gets a new id, while the original stays in a
        // project with no parent.
        assertNotEquals(report.getId(), pasted.get(0).getId(), "a copy");
        assertEquals(ManagerUi.report(Workbench.reportProject(), report.getId()).getProject().getParent(), null,
                "the original stays in the root project");
        // The test waits until the pasted name shows in the table's first column, not just in the
        // store.
        ManagerUi.waitUntil("pasted report listed", () -> ManagerUi.tableTexts(browser, 0).contains(report.getName()));
        Workbench.screenshot("pasted-copy");
    }

    @Test
    void cutReportIsMarkedAndMovedByPaste() throws Exception {
        Report report = Workbench.importReport("cut-" + System.currentTimeMillis());
        Project target = ManagerUi.subProject("cut-target", null);
        ReportModelBrowserView browser = ManagerUi.browser();
        ManagerUi.selectInTable(browser, ManagerUi.fixture(), report);
        ManagerUi.execute(CUT);
        assertEquals(1, Clipboard.getClipboard().getAction());
        ReportWorkbenchAdapter adapter = (ReportWorkbenchAdapter) Platform.getAdapterManager().getAdapter(report,
                IWorkbenchAdapter.class);
        // A cut report shows the cut icon until it is pasted.
        assertEquals("icons/obj16/dbReport_cut.gif", adapter.getImageKey(report));

        ManagerUi.selectInTree(browser, target);
        ManagerUi.execute(PASTE);
        ManagerUi.joinJobs(CopyJob.class);
        // Read again by id, the report now belongs to the target project, so it was moved and not
        // copied.
        assertEquals(target.getId(), ManagerUi.report(Workbench.reportProject(), report.getId()).getProject().getId());
        assertTrue(Clipboard.getClipboard().isEmpty(), "a move empties the clipboard");
        // After the move the normal report icon is back.
        assertEquals("icons/obj16/dbReport.gif", adapter.getImageKey(report));
    }

    @Test
    void readerMayCopyButPasteOnlyWhereItMayWrite() throws Exception {
        Report report = Workbench.importReport("rights-" + System.currentTimeMillis());
        Project readOnly = ManagerUi.subProject("read-only", null);
        Project writable = ManagerUi.subProject("writable", null);
        // Only the writable project grants the reader READ_WRITE; the read-only project gets no
        // grant.
        ManagerUi.grant(writable, "reader", AuthorizationKind.READ_WRITE);
        // The reader works through its own login while the fixture is closed, and finally deletes
        // that login even when an assertion fails.
        ManagerUi.withFixtureClosed(() -> {
            IProject reader = ManagerUi.loginProject("reader");
            try {
                ReportModelBrowserView browser = ManagerUi.browser();
                ReportProject node = new ReportProject(reader);
                Report read = ManagerUi.as(reader, report);
                ManagerUi.selectInTable(browser, node, read);
                ManagerUi.execute(COPY);
                ManagerUi.selectInTree(browser, ManagerUi.as(reader, readOnly));
                // Without write rights on the target, the paste command is disabled, so execute
                // throws NotEnabledException.
                assertThrows(NotEnabledException.class, () -> ManagerUi.execute(PASTE), "READ only: no paste");
                ManagerUi.selectInTree(browser, ManagerUi.as(reader, writable));
                ManagerUi.execute(PASTE);
                ManagerUi.joinJobs(CopyJob.class);
                // Read through the reader's connection, the copy is the only report in the
                // writable project.
                assertEquals(List.of(report.getName()), names(reportsOf(reader, writable)));

                ManagerUi.selectInTable(browser, node, read);
                ManagerUi.execute(CUT);
                ManagerUi.selectInTree(browser, ManagerUi.as(reader, writable));
                // The cut report still sits in the root project, where the reader cannot write, so
                // the paste is refused even into a writable target.
                assertThrows(NotEnabledException.class, () -> ManagerUi.execute(PASTE),
                        "moving needs the write right on the report's project");
            } finally {
                ManagerUi.delete(reader);
            }
        });
        // The refused move leaves the original in the root project.
        assertEquals(null, ManagerUi.report(Workbench.reportProject(), report.getId()).getProject().getParent());
    }

    private static List<Report> reportsOf(Project project) throws Exception {
        return reportsOf(Workbench.reportProject(), project);
    }

    /**
     * Reloads the project in a session of the given connection and copies its reports into a new
     * list before the session is left.
     */
    private static List<Report> reportsOf(IProject connection, Project project) {
        return ManagerUi.read(connection, s -> new ArrayList<>(((Project) s.reload(project)).getReports()));
    }

    private static List<String> names(List<Report> reports) {
        List<String> names = new ArrayList<>();
        for (Report report : reports) {
            names.add(report.getName());
        }
        return names;
    }
}
