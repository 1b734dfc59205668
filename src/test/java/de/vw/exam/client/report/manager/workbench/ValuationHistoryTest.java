/*
 * Checks the valuation history shown for a report on the report editor's Valuation History page,
 * flat and grouped by test, and for one test in the Properties view. Rows are read as the texts of
 * all columns and compared as subsets, so column order does not matter. The grouping is chosen
 * from a popup menu and kept in the plug-in preference store. It is reset after each test.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.ReportEditor;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.page.valuationhistory.ValuationHistoryPage;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.view.properties.ValuationHistoryPropertySection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.junit.jupiter.api.AfterEach;

/** The valuation history of a report (editor page, grouped by test) and of a test (Properties view). */
class ValuationHistoryTest {

    /**
     * The cells of the single history entry in the imported data, compared as a subset of a row's
     * cells.
     */
    private static final List<String> ENTRY = List.of("jdoe", "FAIL", "PASS",
            "Pinch threshold on the bench was wrong; re-rated.");

    @AfterEach
    void restore() {
        ManagerUi.page().closeAllEditors(false);
        // The Group By menu writes this preference, so it is reset here to keep grouping from
        // carrying over to the next test.
        Activator.getDefault().getPreferenceStore().setToDefault("GroupByValuationHistory");
    }

    @org.junit.jupiter.api.Test
    void reportPageListsTheHistoryAndGroupsItByTest() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("history"));
        ReportEditor editor = (ReportEditor) ReportUi.openEditor(new ReportEditorInput(report),
                "editor.report.nonRestricted");
        Composite page = (Composite) ReportUi.page(editor, "Valuation History", ValuationHistoryPage.class)
                .getPartControl();
        Tree tree = ManagerUi.widgets(page, Tree.class).get(0);
        // Ungrouped, the tree has one row per entry, and the report holds exactly one.
        assertEquals(1, tree.getItemCount());
        assertTrue(row(tree.getItem(0)).containsAll(ENTRY), row(tree.getItem(0)).toString());
        assertTrue(row(tree.getItem(0)).contains("CloseWindow"), "the test is the first column");

        // Choosing Test in the Group By popup stores the choice in the preference and regroups the
        // tree.
        ResultUi.popup(tree, "Group By", "Test");
        assertEquals("Test", Activator.getDefault().getPreferenceStore().getString("GroupByValuationHistory"));
        assertEquals(1, tree.getItemCount());
        TreeItem group = tree.getItem(0);
        // The group row names the test but does not repeat the entry's cells.
        assertTrue(row(group).contains("CloseWindow") && !row(group).contains("jdoe"), row(group).toString());
        // The group is expanded before its children are counted.
        ReportUi.expand(group);
        assertEquals(1, group.getItemCount(), "one entry below its test");
        assertTrue(row(group.getItem(0)).containsAll(ENTRY));
        Workbench.screenshot("valuation-history-grouped");
    }

    @org.junit.jupiter.api.Test
    void propertiesShowTheHistoryOfTheSelectedTest() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("history-test"));
        ReportExplorerView explorer = ResultUi.explorer(report);
        Test closeWindow = (Test) ReportUi.item(explorer, d -> d instanceof Test
                && "CloseWindow".equals(((Test) d).getName())).getData();
        TabbedPropertySheetPage properties = ReportUi.properties(explorer, explorer.getTreeViewer(), closeWindow,
                "propertyTab.report.valuationHistory.nonRestricted");
        ReportUi.section(properties, ValuationHistoryPropertySection.class);
        // Only the visible tree is taken, since the property page may also hold trees that are not
        // shown.
        Tree tree = ManagerUi.widgets((Composite) properties.getControl(), Tree.class).stream()
                .filter(Tree::isVisible).findFirst().get();
        assertEquals(1, tree.getItemCount());
        assertTrue(row(tree.getItem(0)).containsAll(ENTRY), row(tree.getItem(0)).toString());

        Test openWindow = (Test) ReportUi.item(explorer, d -> d instanceof Test
                && "OpenWindow".equals(((Test) d).getName())).getData();
        // Selecting OpenWindow refreshes the same section, so the tree found for CloseWindow now
        // shows OpenWindow's history.
        ReportUi.properties(explorer, explorer.getTreeViewer(), openWindow,
                "propertyTab.report.valuationHistory.nonRestricted");
        assertEquals(0, tree.getItemCount(), "a test never re-rated has no history");
    }

    private static List<String> row(TreeItem item) {
        List<String> cells = new ArrayList<>();
        // One text per column of the item's tree; a tree without columns gives an empty list.
        for (int i = 0; i < item.getParent().getColumnCount(); i++) {
            cells.add(item.getText(i));
        }
        return cells;
    }
}
