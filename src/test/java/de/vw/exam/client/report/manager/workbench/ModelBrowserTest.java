/*
 * Drives the Report Model Browser view through its viewers and SWT events and checks what it
 * shows. Sub-projects appear in the tree and, with reports, as table rows. Double-clicking a row
 * moves the tree selection, toolbar actions expand or collapse the tree, and the refresh and
 * select-all commands act on the table. A closed project shows nothing. Each test builds data
 * through the ManagerUi and Workbench helpers, selects a tree node and reads texts back from the
 * viewers, pumping the display or polling after events so queued UI work has run before the
 * assertions.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.manager.api.adapter.WorkbenchProjectWorkbenchAdapter;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

/** Browse report projects in the Report Model Browser view. */
class ModelBrowserTest {

    @Test
    void projectShowsItsSubProjectsInTheTreeAndItsReportsInTheTable() throws Exception {
        // The current time in the name keeps this run's report apart from reports left by earlier
        // runs in the same database.
        Report report = Workbench.importReport("browse-" + System.currentTimeMillis());
        Project sub = ManagerUi.subProject("browse", null);
        ReportModelBrowserView browser = ManagerUi.browser();
        ReportProject node = ManagerUi.fixture();
        ManagerUi.selectInTree(browser, node);

        // Column 0 holds the names, and the other columns are read by the same row index, so the
        // row found here indexes the type (column 1) and creation-time (column 2) lists below.
        List<String> names = ManagerUi.tableTexts(browser, 0);
        int row = names.indexOf(report.getName());
        assertTrue(row >= 0, "the imported report is listed");
        assertEquals("Report", ManagerUi.tableTexts(browser, 1).get(row));
        assertFalse(ManagerUi.tableTexts(browser, 2).get(row).isEmpty(), "creation time shown");
        // A sub-project row shares the table with reports, but it shows the type "Project" and an
        // empty creation-time cell.
        int subRow = names.indexOf(sub.getName());
        assertEquals("Project", ManagerUi.tableTexts(browser, 1).get(subRow));
        assertEquals("", ManagerUi.tableTexts(browser, 2).get(subRow));

        // The tree under the fixture node lists only sub-projects, whereas the table above listed
        // both kinds.
        List<String> treeChildren = ManagerUi.childTexts(item(browser, node));
        assertTrue(treeChildren.contains(sub.getName()));
        assertFalse(treeChildren.contains(report.getName()), "reports are shown in the table only");

        // The second argument asks the viewer to reveal the row, and the view's own getSelection
        // is then expected to return this table selection.
        browser.getTableViewer().setSelection(new StructuredSelection(report), true);
        assertEquals(report, ((IStructuredSelection) browser.getSelection()).getFirstElement(),
                "the view publishes the table selection");
        Workbench.screenshot("model-browser");
    }

    @Test
    void doubleClickOnASubProjectSelectsItInTheTree() throws Exception {
        // The inner project is nested one level down, so after the double click the table must
        // list exactly that one child.
        Project sub = ManagerUi.subProject("dblclick", null);
        Project inner = ManagerUi.subProject("inner", sub);
        ReportModelBrowserView browser = ManagerUi.browser();
        ManagerUi.selectInTable(browser, ManagerUi.fixture(), sub);
        Table table = browser.getTableViewer().getTable();
        // A double click is simulated as an SWT DefaultSelection event carrying the selected table
        // row; notifyListeners runs the listeners at once, and dispatch then lets any queued
        // follow-up work finish.
        Event event = new Event();
        event.item = table.getSelection()[0];
        table.notifyListeners(SWT.DefaultSelection, event);
        Workbench.dispatch(300);
        assertEquals(sub, ((IStructuredSelection) browser.getTreeViewer().getSelection()).getFirstElement());
        // The table now shows the contents of the double-clicked sub-project, not the fixture's.
        assertEquals(List.of(inner.getName()), ManagerUi.tableTexts(browser, 0));
    }

    @Test
    void expandAllAndCollapseAllActionsOfTheToolbar() throws Exception {
        Project sub = ManagerUi.subProject("expand", null);
        Project inner = ManagerUi.subProject("expand-inner", sub);
        ReportModelBrowserView browser = ManagerUi.browser();
        // Collapsing first ensures the expanded state checked below comes from expand-all rather
        // than being left over from earlier tests.
        runToolbarAction(browser, "action.report.browserCollapseAll.nonRestricted");
        assertFalse(item(browser, ManagerUi.fixture()).getExpanded());
        runToolbarAction(browser, "action.report.browserExpandAll.nonRestricted");
        // testFindItem yields null for an element that has no tree item, so a non-null result
        // shows the grandchild was actually created in the tree.
        assertTrue(browser.getTreeViewer().testFindItem(inner) != null, "the nested sub-project is shown");
        assertTrue(item(browser, ManagerUi.fixture()).getExpanded());
    }

    @Test
    void refreshShowsNewContentAndSelectAllSelectsTheTable() throws Exception {
        ReportModelBrowserView browser = ManagerUi.browser();
        ManagerUi.selectInTree(browser, ManagerUi.fixture());
        // The project is added after the table was filled, so the table cannot list it until a
        // refresh runs.
        Project added = ManagerUi.subProject("added", null);
        assertFalse(ManagerUi.tableTexts(browser, 0).contains(added.getName()));
        ManagerUi.execute("org.eclipse.ui.file.refresh");
        // The refresh may land later, so the table is polled instead of checked once.
        ManagerUi.waitUntil("refreshed table", () -> ManagerUi.tableTexts(browser, 0).contains(added.getName()));
        // Focus goes to the table so the select-all command acts on the table rather than another
        // control.
        browser.getTableViewer().getTable().setFocus();
        ManagerUi.execute("org.eclipse.ui.edit.selectAll");
        Table table = browser.getTableViewer().getTable();
        assertEquals(table.getItemCount(), table.getSelectionCount());
    }

    @Test
    void projectWithoutConnectionShowsNoContent() throws Exception {
        IProject closed = ManagerUi.loginProject("reader");
        try {
            WorkbenchProjectWorkbenchAdapter.closeProject(closed);
            ReportModelBrowserView browser = ManagerUi.browser();
            ManagerUi.selectInTree(browser, ManagerUi.fixture());
            // A non-empty fixture table here shows that the zero count below comes from the closed
            // project and not from an empty view.
            assertTrue(browser.getTableViewer().getTable().getItemCount() > 0);
            ReportProject node = new ReportProject(closed);
            ManagerUi.selectInTree(browser, node);
            assertEquals(0, browser.getTableViewer().getTable().getItemCount());
            assertEquals(List.of(), ManagerUi.childTexts(item(browser, node)));
        } finally {
            // Deleting in finally removes the login project even when an assertion fails.
            ManagerUi.delete(closed);
        }
    }

    /**
     * Returns the tree item showing the element, or null when the viewer has created none for it,
     * for example under a collapsed parent.
     */
    private static TreeItem item(ReportModelBrowserView browser, Object element) {
        return (TreeItem) browser.getTreeViewer().testFindItem(element);
    }

    /** Runs a toolbar action the viewActions extension contributes to the view. */
    private static void runToolbarAction(ReportModelBrowserView browser, String id) {
        // The toolbar entry is looked up by its contribution id; an id that is not on the toolbar
        // makes find return null and the next line fail.
        ActionContributionItem item = (ActionContributionItem) browser.getViewSite().getActionBars()
                .getToolBarManager().find(id);
        item.getAction().runWithEvent(new Event());
        // The pause lets the viewer finish expanding or collapsing before the caller inspects the
        // tree.
        Workbench.dispatch(300);
    }
}
