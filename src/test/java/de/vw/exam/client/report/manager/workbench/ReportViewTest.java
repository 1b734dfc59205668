/*
 * Checks that a report view made in the view configuration dialog and its wizard hides the checked
 * group in a Report Explorer only while the toolbar toggle is on. The test drives the dialog
 * through nested shell handlers. It reads the selected view back from FilterHelper and compares
 * the expanded tree's labels before, during and after the toggle. A second imported report shows
 * that the stored entries match groups by name. Every explorer goes through explorer, so the
 * after-each method can switch off any view left active.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.manager.filter.FilterHelper;
import de.vw.exam.client.report.manager.filter.view.ReportView;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.view.action.OpenReportViewConfigurationDialogAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A report view (Configure Views... wizard) hides the chosen group while the toolbar toggle is on. */
class ReportViewTest {

    /**
     * Explorers opened by this test, kept so that viewsOff can switch each of them back off.
     */
    private final List<ReportExplorerView> views = new ArrayList<>();

    @AfterEach
    void viewsOff() {
        for (ReportExplorerView view : views) {
            // Only active views are clicked, because the same tool item turns the view on and off,
            // so clicking an inactive one would switch it on.
            if (view.isViewActive()) {
                ReportUi.clickToolItem(view, "ToggleViewAction");
            }
        }
    }

    @Test
    void viewHidesTheChosenGroupWhileToggledOn() throws Exception {
        ReportExplorerView view = explorer("view");
        String name = ResultUi.unique("no-locking");
        // Each handler is set up before the step that opens its shell: the dialog handler first
        // registers the wizard handler, then presses New, which opens the wizard, and then OK.
        ManagerUi.onShell("Configure Views", dialog -> {
            ManagerUi.onShell("Create a new Report View", wizard -> {
                ManagerUi.widgets(wizard, Text.class).get(0).setText(name);
                ManagerUi.press(wizard, "Next >");
                Workbench.dispatch(500);
                // The group page is found by style: the first tree with the CHECK style is the one
                // listing groups.
                Tree tree = ManagerUi.widgets(wizard, Tree.class).stream()
                        .filter(t -> (t.getStyle() & SWT.CHECK) != 0).findFirst().get();
                checked(tree.getItems(), "Central locking");
                ManagerUi.press(wizard, "Finish");
            });
            ManagerUi.press(dialog, "New");
            Workbench.dispatch(300);
            ManagerUi.press(dialog, "OK");
        });
        ReportUi.action(view.getViewSite().getActionBars().getMenuManager(),
                OpenReportViewConfigurationDialogAction.class).run();
        Workbench.dispatch(300);

        ReportView stored = FilterHelper.getSelectedView();
        assertEquals(name, stored.getName(), "saved and selected");
        // Exactly one entry is stored, because only the group was checked.
        assertEquals(1, stored.getFilteredEntities().size());
        List<String> all = shown(view);
        assertTrue(all.contains("Central locking"), "view not toggled on yet: " + all);

        ReportUi.clickToolItem(view, "ToggleViewAction");
        List<String> filtered = shown(view);
        // Both the group and its test LockAllDoors must be gone, while Window lift and its tests
        // stay.
        assertFalse(filtered.contains("Central locking") || filtered.contains("LockAllDoors"), filtered.toString());
        assertTrue(filtered.containsAll(List.of("Window lift", "OpenWindow", "CloseWindow")), filtered.toString());
        Workbench.screenshot("report-view-on");

        ReportUi.clickToolItem(view, "ToggleViewAction");
        // Switching off must give back the same labels in the same order.
        assertEquals(all, shown(view), "toggled off, the group is back");

        // entries are name paths, not ids: the selected view hides the same group of another report
        ReportExplorerView other = explorer("view-other");
        ReportUi.clickToolItem(other, "ToggleViewAction");
        List<String> otherShown = shown(other);
        assertFalse(otherShown.contains("Central locking"), otherShown.toString());
        assertTrue(otherShown.contains("Window lift"), otherShown.toString());
    }

    /**
     * Imports a fresh report under a unique name, opens it and records the view for cleanup.
     */
    private ReportExplorerView explorer(String prefix) throws Exception {
        ReportExplorerView view = ResultUi.explorer(Workbench.importReport(ResultUi.unique(prefix)));
        views.add(view);
        return view;
    }

    /**
     * Depth first, expanding each item on the way so that its children can be read. Once it checks
     * a match it leaves the current level, but the outer levels keep looking, so a same-named item
     * in a later branch is checked too.
     */
    private static void checked(TreeItem[] items, String text) {
        for (TreeItem item : items) {
            item.setExpanded(true);
            if (item.getText().equals(text)) {
                item.setChecked(true);
                return;
            }
            checked(item.getItems(), text);
        }
    }

    /**
     * The whole tree is expanded before the labels are read, so items under collapsed nodes are
     * counted.
     */
    private static List<String> shown(ReportExplorerView view) {
        Workbench.dispatch(300);
        view.getTreeViewer().expandAll();
        Workbench.dispatch(200);
        return ReportUi.texts(view.getTreeViewer().getTree());
    }
}
