/*
 * Checks the Report Explorer's Compare with submenu, which offers other runs of the selected
 * test's test case. run imports the example report with its test case ids prefixed by a suffix, so
 * only reports given the same suffix share ids. select shows one test selected in an explorer.
 * Comparing writes a merged XML file under the plugin's temp path and opens a compare editor.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.CompareTestEditor;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.AfterEach;

/** Compare a test with another run of its test case ("Compare with..." in the Report Explorer). */
class CompareTestRunsTest {

    @AfterEach
    void closeEditors() {
        ChartEditorTest.page().closeAllEditors(false);
    }

    /** The example report with test case ids unique to this run; the second run fails the subtest End position. */
    static Report run(String name, String suffix, boolean failing) throws Exception {
        return ResultUi.importReport(name, null, xml -> {
            // With suffix S, testCaseId="TC-... becomes testCaseId="S-TC-..., so reports imported
            // by other tests do not share these ids.
            String changed = xml.replace("testCaseId=\"TC-", "testCaseId=\"" + suffix + "-TC-");
            // The failing run changes only the current subtest valuation, from PASS to FAIL.
            return failing ? changed.replace("subTestValuation=\"PASS\" subTestInitialValuation=\"PASS\"",
                    "subTestValuation=\"FAIL\" subTestInitialValuation=\"PASS\"") : changed;
        }, Map.of());
    }

    static ReportExplorerView select(Report report, Test test) {
        ReportExplorerView view = ResultUi.explorer(report);
        ChartEditorTest.page().activate(view);
        // Passing true reveals the selected test in the tree, and the dispatch lets the selection
        // settle before the menu is read.
        view.getTreeViewer().setSelection(new StructuredSelection(test), true);
        Workbench.dispatch(200);
        return view;
    }

    @org.junit.jupiter.api.Test
    void testIsComparedWithTheOtherRunOfItsTestCase() throws Exception {
        String suffix = ResultUi.unique("report");
        // Both reports use the same suffix, so their OpenWindow tests share a test case id; only
        // the second run fails.
        Report first = run(suffix + "-a", suffix, false);
        Report second = run(suffix + "-b", suffix, true);
        Test original = ResultUi.test(first, "OpenWindow");
        Test other = ResultUi.test(second, "OpenWindow");
        ReportExplorerView view = select(first, original);
        List<String> runs = ResultUi.popupLabels(view.getTreeViewer().getControl(), "Compare with");
        // Only the other run may be listed, never the selected test itself.
        assertEquals(1, runs.size(), "only the other run of the test case: " + runs);

        ResultUi.popup(view.getTreeViewer().getControl(), "Compare with", runs.get(0));
        Workbench.dispatch(500);

        // The file name joins the two test ids around comparedWith; for ids 1 and 2 it is
        // 1comparedWith2.xml under the temp path.
        File merged = new File(Activator.getTempPath() + original.getId() + "comparedWith" + other.getId() + ".xml");
        assertTrue(merged.isFile(), merged.toString());
        String content = Files.readString(merged.toPath());
        assertTrue(content.contains("<legende><file1>OpenWindow "), content);
        // The failed subtest must carry both a left and a right state in the merged file.
        assertTrue(content.contains("state=\"left\"") && content.contains("state=\"right\""),
                "the differing subtest is marked on both sides: " + content);
        IEditorPart editor = ChartEditorTest.page().getActiveEditor();
        assertTrue(editor instanceof CompareTestEditor, "compare editor: " + editor);
        Workbench.screenshot("compare-test");
    }

    @org.junit.jupiter.api.Test
    void testWithoutOtherRunsOffersNothing() throws Exception {
        String suffix = ResultUi.unique("single");
        Report only = run(suffix, suffix, false);
        ReportExplorerView view = select(only, ResultUi.test(only, "CloseWindow"));
        // the empty submenu is not shown at all
        List<String> labels = ResultUi.popupLabels(view.getTreeViewer().getControl());
        // Finding Copy Link proves the menu was read, so the missing Compare with entry means
        // something.
        assertTrue(labels.contains("Copy Link"), labels.toString());
        assertTrue(labels.stream().noneMatch(l -> l.startsWith("Compare with")), labels.toString());
    }
}
