/*
 * Opens the Report editor in several ways and checks what it shows. It opens the editor on the
 * Errors page through the registered open-error handler, by double-click in the report's explorer,
 * and directly by editor id. It checks the Overview page's HTML, the stored tab position that
 * decides which page a later editor opens on, and that elements with equal ids from another
 * database connection get editors of their own. runHandler calls a handler from the extension
 * registry directly with a made-up selection. Every editor is closed after each test.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Error;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.editors.ReportEditor;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.TestCaseEditorInput;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.utilities.hibernate.DbConnection;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Report editor: the Errors page through OpenErrorHandler, the overview of the report's tests. */
class ReportEditorTest {

    @AfterEach
    void closeEditors() {
        // Closes without saving, so editors left by one test never show up in the next test's
        // active editor or editor count.
        ManagerUi.page().closeAllEditors(false);
    }

    @Test
    void openErrorShowsTheErrorsPageWithTheErrorSelected() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("editor"));
        ReportExplorerView explorer = ResultUi.explorer(report);
        // The error is read inside a session, and touching its report's name loads that report
        // while the session is still open, so it can be used after read returns.
        Error error = ResultUi.read(s -> {
            Error e = ((Report) s.reload(report)).getErrors().iterator().next();
            e.getReport().getName();
            return e;
        });

        // as a double-click on an error in the search results does: the open command with the error as selection
        ManagerUi.page().activate(explorer);
        // The open-error handler asks an "Open Page" question; the callback for it is set up
        // before the handler runs, and it confirms with OK.
        ManagerUi.onShell("Open Page", shell -> ManagerUi.press(shell, "OK"));
        runHandler("command.report.openError.nonRestricted", error);
        Workbench.dispatch(500);

        ReportEditor editor = (ReportEditor) ManagerUi.page().getActiveEditor();
        assertEquals(report.getId(), ((ReportEditorInput) editor.getEditorInput()).getReport().getId());
        // The part name must be the plain report name; per the assertion message, it shows that
        // the report project's login may write.
        assertEquals(report.getName(), editor.getPartName(), "the report project's login may write");
        IFormPage errors = editor.getActivePageInstance();
        assertEquals("Errors", errors.getId());
        // The first table of the Errors page lists the errors; exactly one row is selected, and
        // its first column holds the error type.
        Table table = ManagerUi.widgets((Composite) errors.getPartControl(), Table.class).get(0);
        assertEquals(1, table.getSelectionCount());
        assertEquals("TimeoutException", table.getSelection()[0].getText(0));
        // The page's text widgets show the selected error's details, among them its message.
        assertTrue(ManagerUi.widgets((Composite) errors.getPartControl(), Text.class).stream()
                .anyMatch(t -> t.getText().contains("No answer from the door module")), "the error's details");
    }

    @Test
    void doubleClickOnTheReportInItsExplorerOpensTheReportEditor() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("double-click"));
        ReportExplorerView explorer = ResultUi.explorer(report);
        // Double-clicks the tree item whose element is a Report, that is, the report node itself.
        ReportUi.doubleClick(explorer, ReportUi.item(explorer, d -> d instanceof Report));
        ReportEditor editor = (ReportEditor) ManagerUi.page().getActiveEditor();
        assertEquals(report.getId(), ((ReportEditorInput) editor.getEditorInput()).getReport().getId());
    }

    @Test
    void overviewListsTheGroupsAndTestsThroughTheStylesheet() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("overview"));
        ReportEditor editor = (ReportEditor) ReportUi.openEditor(new ReportEditorInput(report),
                "editor.report.nonRestricted");
        IFormPage overview = ReportUi.page(editor, "Overview", IFormPage.class);
        Browser browser = ManagerUi.widgets((Composite) overview.getPartControl(), Browser.class).get(0);
        // The Browser shows a temporary XML file named after the report id, for example
        // ".../temp/42.xml" for id 42.
        assertTrue(browser.getUrl().endsWith("/temp/" + report.getId() + ".xml"), browser.getUrl());
        // the page's XML shown through report_overview.xsl: one row per group and test
        String rows = ReportUi.html(browser, "LockAllDoors").replaceAll(">\\s+<", "><");
        assertTrue(rows.contains("<b>Window lift</b>") && rows.contains("<b>Central locking</b>"), rows);
        // "(?s)" lets "." match line breaks, so the pattern can find the row anywhere in the HTML.
        assertTrue(rows.matches("(?s).*>OpenWindow</a></td><td>PASS</td>.*"), rows);
        // CloseWindow's row holds FAIL, then one cell of any text, then PASS.
        assertTrue(rows.matches("(?s).*>CloseWindow</a></td><td>FAIL</td><td>[^<]*</td><td>PASS</td>.*"),
                "initial FAIL, final PASS: " + rows);
        assertTrue(rows.matches("(?s).*>LockAllDoors</a></td><td>ERROR</td>.*"), rows);
        Workbench.screenshot("overview");
    }

    @Test
    void storedTabOpensTheNextEditorThere() throws Exception {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // Enables storing the tab position; the finally block resets it, so other tests open
        // editors on the default page.
        store.setValue("StoreTabPositionPreference", true);
        try {
            Report report = Workbench.importReport(ResultUi.unique("tab"));
            ReportEditor first = (ReportEditor) ReportUi.openEditor(new ReportEditorInput(report),
                    "editor.report.nonRestricted");
            // Switching the first editor to the StatisticData page stores that page id in
            // LatestReportEditorTabPreference.
            ReportUi.page(first, "StatisticData", IFormPage.class);
            assertEquals("StatisticData", store.getString("LatestReportEditorTabPreference"));
            ManagerUi.page().closeAllEditors(false);
            // After all editors are closed, a new editor on the same report opens on the stored
            // page.
            ReportEditor second = (ReportEditor) ReportUi.openEditor(new ReportEditorInput(report),
                    "editor.report.nonRestricted");
            assertEquals("StatisticData", second.getActivePageInstance().getId());
        } finally {
            store.setToDefault("StoreTabPositionPreference");
        }
    }

    @Test
    void sameIdElementsOfAnotherDatabaseConnectionOpenEditorsOfTheirOwn() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("twice"));
        // The model's Test type is written out in full because the name Test already refers to
        // JUnit's annotation here.
        de.vw.exam.client.report.datamodel.Test test = ResultUi.tests(report).get(0);
        IEditorPart reportEditor = ReportUi.openEditor(new ReportEditorInput(report), "editor.report.nonRestricted");
        IEditorPart testEditor = ReportUi.openEditor(new TestCaseEditorInput(test), "editor.report.testCase.nonRestricted");
        // A second connection for the reader project; it is disposed in the finally block after
        // the editors that hold its objects are closed.
        DbConnection reader = ManagerUi.readerConnection();
        try {
            // The same report and test as loaded through the reader project, with equal ids but a
            // different connection.
            Report otherReport = ManagerUi.as(reader.getProject(), report);
            de.vw.exam.client.report.datamodel.Test otherTest = ManagerUi.as(reader.getProject(), test);
            IEditorPart second = ReportUi.openEditor(new ReportEditorInput(otherReport), "editor.report.nonRestricted");
            // Equal ids under another connection must not reuse the open editor.
            assertNotSame(reportEditor, second);
            assertEquals(otherReport, ((ReportEditorInput) second.getEditorInput()).getReport());
            second = ReportUi.openEditor(new TestCaseEditorInput(otherTest), "editor.report.testCase.nonRestricted");
            assertNotSame(testEditor, second);
            assertEquals(otherTest, ((TestCaseEditorInput) second.getEditorInput()).getTest());
            // Two editors per connection: a report editor and a test case editor.
            assertEquals(4, ManagerUi.page().getEditorReferences().length);
        } finally {
            ManagerUi.page().closeAllEditors(false);
            reader.dispose();
        }
    }

    /**
     * Runs the handler plugin.xml registers for the command with the element as current selection, as the open
     * double-click does in the Search view (its handler activation follows the real selection; no view of these jobs
     * shows errors as selection).
     */
    static Object runHandler(String commandId, Object element) throws Exception {
        // Scans every org.eclipse.ui.handlers registration; if several name the command, the last
        // one found is used.
        IConfigurationElement registration = null;
        for (IConfigurationElement handler : Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.handlers")) {
            if (commandId.equals(handler.getAttribute("commandId"))) {
                registration = handler;
            }
        }
        // Instantiates the registered class directly, so the handler runs no matter which handler
        // is active for the command.
        IHandler handler = (IHandler) registration.createExecutableExtension("class");
        IHandlerService handlers = ManagerUi.page().getWorkbenchWindow().getService(IHandlerService.class);
        ICommandService commands = ManagerUi.page().getWorkbenchWindow().getService(ICommandService.class);
        // Copies the current evaluation state, including the default variable, and then overrides
        // the current selection with the given element.
        IEvaluationContext context = handlers.createContextSnapshot(true);
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(element));
        // The event carries the command, no parameters, no trigger and the prepared context; the
        // handler's return value is passed back.
        return handler.execute(new ExecutionEvent(commands.getCommand(commandId), Map.of(), null, context));
    }
}
