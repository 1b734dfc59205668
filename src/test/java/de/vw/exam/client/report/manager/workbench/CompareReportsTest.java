/*
 * Checks the report comparison started from the Report Model Browser. Two imported reports are
 * selected together, and the context menu runs a CompareReportJob. The result is either a compare
 * editor listing the differences or a message dialog. The first test makes the reports differ in
 * one subtest valuation and checks both the editor input and its three-column tree. The second
 * test imports the same XML twice and expects only the message.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.compare.ReportDifferenceItem;
import de.vw.exam.client.report.manager.editors.CompareReportEditor;
import de.vw.exam.client.report.manager.editors.CompareReportEditorInput;
import de.vw.exam.client.report.manager.job.CompareReportJob;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.AfterEach;

/** Compare two reports from the Report Model Browser; the compare editor lists the differing test only. */
class CompareReportsTest {

    /**
     * Editors are closed without saving, so one test's compare editor cannot be the active editor
     * in the next.
     */
    @AfterEach
    void closeEditors() {
        ChartEditorTest.page().closeAllEditors(false);
    }

    /** Selects both reports in the browser's table and runs "Compare Reports" from its context menu. */
    static void compare(Report left, Report right) throws Exception {
        ReportModelBrowserView browser = ManagerUi.browser();
        ManagerUi.selectInTable(browser, ManagerUi.fixture(), left, right);
        // The menu action is handed to runJob together with the job class it is expected to start,
        // and the dispatch lets the editor open before it is inspected.
        ResultUi.runJob(CompareReportJob.class,
                () -> ResultUi.popup(browser.getTableViewer().getControl(), "Compare Reports"));
        Workbench.dispatch(500);
    }

    @org.junit.jupiter.api.Test
    void reportsDifferingInOneSubtestValuationShowThatTestOnly() throws Exception {
        Report left = ResultUi.importReport(ResultUi.unique("left"), null, xml -> xml, Map.of());
        // Only the current valuation changes from PASS to FAIL while the initial valuation stays
        // PASS, so exactly one test, OpenWindow, should differ.
        Report right = ResultUi.importReport(ResultUi.unique("right"), null, xml -> xml.replace(
                "subTestValuation=\"PASS\" subTestInitialValuation=\"PASS\"",
                "subTestValuation=\"FAIL\" subTestInitialValuation=\"PASS\""), Map.of());
        compare(left, right);

        IEditorPart editor = ChartEditorTest.page().getActiveEditor();
        assertTrue(editor instanceof CompareReportEditor, "compare editor opened: " + editor);
        List<ReportDifferenceItem> differences = ((CompareReportEditorInput) editor.getEditorInput()).getDifferences();
        assertEquals(1, differences.size());
        ReportDifferenceItem difference = differences.get(0);
        assertEquals("OpenWindow", ((Test) difference.getLeft()).getName());
        assertEquals("OpenWindow", ((Test) difference.getRight()).getName());
        // The difference tree is the widget with three columns: left report, right report and the
        // difference text.
        Tree tree = ManagerUi.widgets(editor.getEditorSite().getShell(), Tree.class).stream()
                .filter(t -> t.getColumnCount() == 3).findFirst().get();
        List<String> rows = new ArrayList<>();
        for (TreeItem item : tree.getItems()) {
            // Each row is joined as left|right|difference, so one string check covers all three
            // cells.
            rows.add(item.getText(0) + "|" + item.getText(1) + "|" + item.getText(2));
        }
        assertEquals(1, rows.size(), rows.toString());
        assertTrue(rows.get(0).startsWith("OpenWindow|OpenWindow|Different Subtest valuation"), rows.get(0));
        // the columns are headed by the two reports (in the order of the selection)
        assertEquals(java.util.Set.of(left.getName(), right.getName()),
                java.util.Set.of(tree.getColumn(0).getText(), tree.getColumn(1).getText()));
        // Scrolls back to the first column so the screenshot shows both report names.
        tree.showColumn(tree.getColumn(0));
        Workbench.screenshot("compare-reports");
    }

    @org.junit.jupiter.api.Test
    void identicalReportsAreReportedWithoutEditor() throws Exception {
        Report left = ResultUi.importReport(ResultUi.unique("same"), null, xml -> xml, Map.of());
        Report right = ResultUi.importReport(ResultUi.unique("same"), null, xml -> xml, Map.of());
        List<String> messages = new ArrayList<>();
        // The message dialog is handled by a callback set up before compare; it records the first
        // non-empty label and closes the dialog with OK.
        ManagerUi.onShell("Compare Reports", shell -> {
            messages.add(ManagerUi.widgets(shell, org.eclipse.swt.widgets.Label.class).stream()
                    .map(org.eclipse.swt.widgets.Label::getText).filter(t -> !t.isEmpty()).findFirst().orElse(""));
            ManagerUi.press(shell, "OK");
        });
        compare(left, right);
        assertEquals(List.of("The selected Reports are identical."), messages);
        // Identical reports must not open a compare editor.
        assertFalse(ChartEditorTest.page().getActiveEditor() instanceof CompareReportEditor);
    }
}
