/*
 * Tests the Report Explorer filter. defineFilter arms a handler for the "Configure Filters" dialog
 * and then runs the view menu action that opens it; in the dialog a new named filter with one
 * checked type is added and confirmed. The toolbar toggle then applies the selected filter, and
 * shown expands the whole tree and collects its item texts for comparison. The view field is
 * shared with the after-each step, which switches the filter off and restores the default, so no
 * test inherits another's filter.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.filter.FilterHelper;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.view.action.OpenFilterDialogAction;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Filter the Report Explorer tree (filter defined in the filter dialog, applied by the toolbar toggle). */
class ExplorerFilterTest {

    /**
     * Set by each test to the explorer it opens; it stays null when a test fails before that
     * point.
     */
    private ReportExplorerView view;

    @AfterEach
    void filterOff() {
        // The toggle is clicked only while the filter is active, because a click otherwise would
        // turn it on.
        if (view != null && view.isFilterActive()) {
            ReportUi.clickToolItem(view, "ToggleFilterAction");
        }
        // Both the saved selection and the view's own filter are reset, because switching the
        // toggle off leaves the defined filter selected.
        FilterHelper.saveSelectedFilter(FilterHelper.getDefaultFilter());
        if (view != null) {
            view.setFilter(FilterHelper.getDefaultFilter());
        }
    }

    @Test
    void toggleHidesTheExcludedValuationAndShowsItAgain() throws Exception {
        view = ResultUi.explorer(Workbench.importReport(ResultUi.unique("filter")));
        String name = ResultUi.unique("no-errors");
        // Excludes the Error type, which the report's "Central locking" group and LockAllDoors
        // test carry.
        defineFilter(name, "Error");
        assertEquals(name, FilterHelper.getSelectedFilter().getName(), "the dialog's filter is the selected one");
        List<String> all = shown();
        // Baseline: both error elements are visible before the filter is on, so their absence
        // later is caused by the filter.
        assertTrue(all.contains("Central locking") && all.contains("LockAllDoors"), all.toString());

        ReportUi.clickToolItem(view, "ToggleFilterAction");
        List<String> filtered = shown();
        assertTrue(view.isFilterActive());
        assertFalse(filtered.contains("Central locking"), "the ERROR group is hidden: " + filtered);
        assertFalse(filtered.contains("LockAllDoors"), "the ERROR test is hidden: " + filtered);
        assertTrue(filtered.containsAll(List.of("Window lift", "OpenWindow", "CloseWindow", "End position")),
                filtered.toString());
        Workbench.screenshot("filter-on");

        ReportUi.clickToolItem(view, "ToggleFilterAction");
        assertFalse(view.isFilterActive());
        // The full list of tree texts, in order, must equal the list taken before filtering.
        assertEquals(all, shown(), "toggled off, the tree is whole again");
    }

    @Test
    void excludedSubtestTypeHidesEverySubtestKind() throws Exception {
        view = ResultUi.explorer(Workbench.importReport(ResultUi.unique("filter")));
        defineFilter(ResultUi.unique("no-subtests"), "Subtest");
        ReportUi.clickToolItem(view, "ToggleFilterAction");
        List<String> filtered = shown();
        // the explorer shows a SimpleSubtest and a TableSubtest; both are Subtests
        assertFalse(filtered.contains("End position") || filtered.contains("Closing force"), filtered.toString());
        assertTrue(filtered.containsAll(List.of("OpenWindow", "CloseWindow", "LockAllDoors")), filtered.toString());
    }

    /** Configure Filters... in the view menu: a new filter with that name excluding the checked box, OK. */
    private void defineFilter(String name, String excluded) {
        // The handler is registered before run because the dialog is modal; answerInput likewise
        // answers the name prompt that New opens.
        ManagerUi.onShell("Configure Filters", dialog -> {
            ResultUi.answerInput("Add New Filter", name);
            ManagerUi.press(dialog, "New");
            check(dialog, excluded);
            ManagerUi.press(dialog, "OK");
        });
        ReportUi.action(view.getViewSite().getActionBars().getMenuManager(), OpenFilterDialogAction.class).run();
        // Gives the dialog's changes time to reach the view.
        Workbench.dispatch(300);
    }

    private static void check(Shell dialog, String label) {
        for (Button box : ManagerUi.widgets(dialog, Button.class)) {
            // Both the check style and the label must match, because push buttons share the Button
            // class.
            if ((box.getStyle() & SWT.CHECK) != 0 && box.getText().equals(label)) {
                box.setSelection(true);
                // setSelection sends no event by itself, so the selection event is fired by hand
                // for the dialog to record the change.
                box.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        // Fails here when the label is missing, instead of defining a filter that excludes
        // nothing.
        throw new AssertionError("no check box " + label);
    }

    private List<String> shown() {
        Workbench.dispatch(300);
        // Expanding everything makes lazily created items exist, so their texts can be read.
        view.getTreeViewer().expandAll();
        Workbench.dispatch(200);
        return ReportUi.texts(view.getTreeViewer().getTree());
    }
}
