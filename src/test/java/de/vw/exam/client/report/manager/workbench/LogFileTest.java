/*
 * Checks the report log in the report editor and its saving to a file. The first test opens the
 * editor's LogFile page and compares the input's log text and the browser's HTML. It then saves
 * the log through the explorer's context menu to a temporary file, and repeats this with an
 * existing file to check that "No" keeps it. The second test imports example logs and clicks a
 * link in the report log, which must open a test's editor. Editors are closed after each test.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.editors.IEditorWithLogfile;
import de.vw.exam.client.report.manager.editors.ReportEditor;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.TestCaseEditor;
import de.vw.exam.client.report.manager.editors.TestCaseEditorInput;
import de.vw.exam.client.report.manager.editors.page.LogFilePage;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The report's log file on the editor's LogFile page and saved through Save Log File As... */
class LogFileTest {

    @AfterEach
    void closeEditors() {
        ManagerUi.page().closeAllEditors(false);
    }

    @Test
    void logFilePageShowsTheLogAndSaveLogfileActionWritesIt() throws Exception {
        String name = ResultUi.unique("log");
        Report report = Workbench.importReport(name);
        // The imported report's log is expected to be a small HTML page whose body is the report
        // name.
        String log = "<html><body>" + name + "</body></html>";

        ReportEditor editor = (ReportEditor) ReportUi.openEditor(new ReportEditorInput(report),
                "editor.report.nonRestricted");
        LogFilePage page = ReportUi.page(editor, "LogFile", LogFilePage.class);
        assertEquals(log, ((IEditorWithLogfile) editor.getEditorInput()).getLogText());
        Browser browser = ManagerUi.widgets((Composite) page.getPartControl(), Browser.class).get(0);
        // The browser must show the log: its HTML contains the body element with the report name.
        assertTrue(ReportUi.html(browser, name).contains("<body>" + name + "</body>"));
        Workbench.screenshot("log-page");

        ReportExplorerView explorer = ResultUi.explorer(report);
        File target = new File(Files.createTempDirectory("log").toFile(), "saved.html");
        // The save action works on the selected report element.
        ReportUi.select(explorer, ReportUi.item(explorer, d -> d instanceof Report).getData());
        // The save dialog's answer is prepared before the menu item opens that dialog.
        ReportUi.answerSaveDialog(target.getAbsolutePath());
        ResultUi.popup(explorer.getTreeViewer().getControl(), "Save Log File As...");
        Workbench.dispatch(500);
        assertEquals(log, Files.readString(target.toPath()));

        // an existing file is replaced only when the user agrees
        Files.writeString(target.toPath(), "kept");
        // Both answers are armed before the menu runs, because the save dialog and then the
        // overwrite question open while the action runs.
        ManagerUi.onShell("Overwrite file", shell -> ManagerUi.press(shell, "No"));
        ReportUi.answerSaveDialog(target.getAbsolutePath());
        ResultUi.popup(explorer.getTreeViewer().getControl(), "Save Log File As...");
        Workbench.dispatch(500);
        // Declining leaves the marker text in the file.
        assertEquals("kept", Files.readString(target.toPath()));
    }

    @Test
    void aTestLogLinkInTheReportLogOpensThatTestsLog() throws Exception {
        String name = ResultUi.unique("log-link");
        Report report = ResultUi.importReport(name, null, xml -> xml, ResultUi.exampleLogs());
        ReportEditor editor = (ReportEditor) ReportUi.openEditor(new ReportEditorInput(report),
                "editor.report.nonRestricted");
        LogFilePage page = ReportUi.page(editor, "LogFile", LogFilePage.class);
        Browser browser = ManagerUi.widgets((Composite) page.getPartControl(), Browser.class).get(0);
        // Waits for the log content that mentions CloseWindow before clicking.
        ReportUi.html(browser, "CloseWindow");
        // Clicks the page's second link through the browser's script engine; the assertion below
        // expects it to lead to CloseWindow.
        browser.execute("document.links[1].click()");
        // The editor opens from the link handler, so the test polls for the active editor.
        ManagerUi.waitUntil("the test's editor", () -> ManagerUi.page().getActiveEditor() instanceof TestCaseEditor);
        TestCaseEditorInput input = (TestCaseEditorInput) ManagerUi.page().getActiveEditor().getEditorInput();
        assertEquals("CloseWindow", input.getTest().getName());
    }
}
