/*
 * Opens tests of an imported report in the Test Case editor and checks its SubTests and
 * Testrunitems pages and the double-click route from the report explorer. The checks read the SWT
 * widgets of each page, such as table columns, tree items and the visible text fields of the
 * details part. Clicking a master row shows its details in those fields.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.editors.TestCaseEditor;
import de.vw.exam.client.report.manager.editors.TestCaseEditorInput;
import de.vw.exam.client.report.manager.editors.page.SubtestMasterDetailsPage;
import de.vw.exam.client.report.manager.editors.page.TestrunitemMasterDetailsPage;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A test case in the Test Case editor: its subtests with their details and its test-run items. */
class TestCaseEditorTest {

    @AfterEach
    void closeEditors() {
        ManagerUi.page().closeAllEditors(false);
    }

    @Test
    void subtestsPageListsTheSubtestsWithTheirItems() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("testcase"));
        TestCaseEditor editor = open(report, "CloseWindow");
        assertEquals("CloseWindow", editor.getPartName());
        Composite page = (Composite) ReportUi.page(editor, "SubTests", SubtestMasterDetailsPage.class)
                .getPartControl();
        // The page holds several tables, so the subtest table is picked by the value stored under
        // its "name" data key.
        Table subtests = ManagerUi.widgets(page, Table.class).stream()
                .filter(t -> "subtestViewer".equals(t.getData("name"))).findFirst().get();
        assertEquals(List.of("Closing force"), ReportUi.texts(subtests, 0));

        ReportUi.click(subtests, 0);
        // After a subtest is selected, its item table is the only other visible table.
        Table items = ManagerUi.widgets(page, Table.class).stream().filter(t -> t != subtests && t.isVisible())
                .findFirst().get();
        // Column 0 holds item names with units and column 1 their values.
        assertEquals(List.of("force [N]", "limit [N]"), ReportUi.texts(items, 0));
        assertEquals(List.of("85", "100"), ReportUi.texts(items, 1));
        // The valuations appear in the visible text fields of the detail part.
        assertTrue(texts(page).containsAll(List.of("FAIL", "PASS")), "initial and final valuation: " + texts(page));
        Workbench.screenshot("subtests");
    }

    @Test
    void testrunitemsPageNestsTheCalledStepsAndShowsTheirDetails() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("testrun"));
        TestCaseEditor editor = open(report, "LockAllDoors");
        Composite page = (Composite) ReportUi.page(editor, "Testrunitems", TestrunitemMasterDetailsPage.class)
                .getPartControl();
        Tree tree = ManagerUi.widgets(page, Tree.class).get(0);
        // find follows the path from the calling step to the called step.
        TreeItem called = ReportUi.find(tree, "LockAll", "WaitForDoorModule");
        // A single top-level item shows that the called step is nested below its caller rather
        // than listed beside it.
        assertEquals(1, tree.getItemCount(), "the call stack 1 step is below the step calling it");
        ReportUi.click(tree, called);
        assertTrue(texts(page).containsAll(List.of("WaitForDoorModule", "timeout500ms")), texts(page).toString());
        assertTrue(texts(page).stream().anyMatch(t -> t.startsWith("Waits at most 500 ms")), texts(page).toString());
    }

    @Test
    void doubleClickOnATestInTheExplorerOpensItInTheTestCaseEditor() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("double-click-test"));
        ReportExplorerView explorer = ResultUi.explorer(report);
        ReportUi.doubleClick(explorer, ReportUi.item(explorer, d -> d instanceof de.vw.exam.client.report.datamodel.Test
                && "CloseWindow".equals(((de.vw.exam.client.report.datamodel.Test) d).getName())));
        // The double-click opens the editor, and it becomes the active editor; the cast fails if
        // another kind of editor is opened.
        TestCaseEditor editor = (TestCaseEditor) ManagerUi.page().getActiveEditor();
        assertEquals("CloseWindow", ((TestCaseEditorInput) editor.getEditorInput()).getTest().getName());
    }

    /**
     * Looks up the named test of the report and opens it by editor id; other tests can reuse this.
     */
    static TestCaseEditor open(Report report, String test) throws Exception {
        return (TestCaseEditor) ReportUi.openEditor(new TestCaseEditorInput(ResultUi.test(report, test)),
                "editor.report.testCase.nonRestricted");
    }

    private static List<String> texts(Composite page) {
        // Only visible fields are read, so detail parts hidden for other selections add no text.
        return ManagerUi.widgets(page, Text.class).stream().filter(Text::isVisible).map(Text::getText).toList();
    }
}
