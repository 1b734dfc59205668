/*
 * Tests how a report opens in a Report Explorer and enters the recent-reports history. Each test
 * imports a fresh report, then opens it in one of three ways: a default-selection event on the
 * browser table, an OpenReportAction, or the File > Recent Reports entry. The assertions then read
 * the ReportExplorerManager and ReportHistory singletons, whose state carries over from test to
 * test. The two recentReports helpers build a short-lived file menu on each call. They run each
 * consumer between a Show and a Hide event, and release the menu contributions afterwards.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportRoot;
import de.vw.exam.client.report.datamodel.util.ReportDeleter;
import de.vw.exam.client.report.manager.action.OpenReportAction;
import de.vw.exam.client.report.manager.api.util.ReportHistory;
import de.vw.exam.client.report.manager.api.util.ReportHistoryItem;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;
import de.vw.exam.client.report.manager.view.action.CloseProjectAction;
import de.vw.exam.client.report.manager.view.action.OpenProjectAction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.IMenuService;
import org.junit.jupiter.api.Test;

/** Open a report in a Report Explorer (double-click in the browser) and the recent-reports history. */
class OpenReportTest {

    @Test
    void doubleClickOpensTheReportInAnExplorerAndTheHistory() throws Exception {
        // The time-stamped name makes the label unique, so the recent-reports lookups by name
        // match only this report.
        Report report = Workbench.importReport("open-" + System.currentTimeMillis());
        ReportModelBrowserView browser = ManagerUi.browser();
        ManagerUi.selectInTable(browser, ManagerUi.fixture(), report);
        Table table = browser.getTableViewer().getTable();
        // A programmatic notifyListeners sends no native input, so the event's item is set by hand
        // to the selected row, as a real double-click would deliver it.
        Event event = new Event();
        event.item = table.getSelection()[0];
        table.notifyListeners(SWT.DefaultSelection, event);
        // Lets queued UI work from the open run before the explorer is looked up.
        Workbench.dispatch(300);

        ReportExplorerView explorer = ReportExplorerManager.getInstance().getReportExplorer(report);
        assertNotNull(explorer, "bound to an explorer");
        assertTrue(explorer.getPartName().startsWith("Report Explorer ("));
        // The explorer's tree input is a ReportRoot that wraps the opened report.
        assertEquals(report, ((ReportRoot) explorer.getTreeViewer().getInput()).getReport());
        TreeItem[] top = explorer.getTreeViewer().getTree().getItems();
        assertEquals(1, top.length);
        assertTrue(top[0].getText().startsWith(report.getName()), top[0].getText());
        List<String> groups = ManagerUi.childTexts(top[0]);
        // The group names come from the content of the imported report.
        assertTrue(groups.contains("Window lift") && groups.contains("Central locking"), groups.toString());
        // History items compare by id, name and project, and the newest entry sits at index 0.
        assertEquals(new ReportHistoryItem(report.getId(), report.getName(), Workbench.PROJECT),
                ReportHistory.getInstance().getItems()[0]);
        assertTrue(recentReports().contains(report.getName()), "listed under File > Recent Reports");
        Workbench.screenshot("report-explorer");
    }

    @Test
    void thirdReportReusesTheLeastRecentlyUsedExplorer() throws Exception {
        long stamp = System.currentTimeMillis();
        Report first = Workbench.importReport("first-" + stamp);
        Report second = Workbench.importReport("second-" + stamp);
        Report third = Workbench.importReport("third-" + stamp);
        new OpenReportAction(first).run();
        new OpenReportAction(second).run();
        ReportExplorerView firstView = ReportExplorerManager.getInstance().getReportExplorer(first);
        // openReport on a report that is already open returns its current view and binds no second
        // explorer.
        assertSame(firstView, ReportExplorerManager.getInstance().openReport(first), "an open report is re-shown");
        // Opening second again makes it the most recently used. Trace: first sits in view A and
        // second in view B; A is touched by the re-show, then B here, so third takes A.
        new OpenReportAction(second).run();
        new OpenReportAction(third).run();
        assertSame(firstView, ReportExplorerManager.getInstance().getReportExplorer(third),
                "two explorers by default: the least recently used one is taken");
        // The reused view dropped its binding to first.
        assertNull(ReportExplorerManager.getInstance().getReportExplorer(first));
        assertNotNull(ReportExplorerManager.getInstance().getReportExplorer(second));
    }

    @Test
    void historyEntryOfADeletedReportGoesAway() throws Exception {
        Report report = Workbench.importReport("gone-" + System.currentTimeMillis());
        new OpenReportAction(report).run();
        ReportHistoryItem item = new ReportHistoryItem(report.getId(), report.getName(), Workbench.PROJECT);
        assertEquals(item, ReportHistory.getInstance().getItems()[0]);
        // The report is unbound from its explorer first, so the check covers only how the history
        // reacts to the delete.
        ReportExplorerManager.getInstance().closeReport(report);
        ReportDeleter.delete(report);
        // A new item with equal fields must no longer be among the history entries.
        assertTrue(!List.of(ReportHistory.getInstance().getItems()).contains(item));
        assertTrue(!recentReports().contains(report.getName()));
    }

    @Test
    void choosingAClosedReportFromFileRecentReportsOpensItInAnExplorer() throws Exception {
        Report report = Workbench.importReport("recent-" + System.currentTimeMillis());
        new OpenReportAction(report).run();
        ReportExplorerManager.getInstance().closeReport(report);
        assertNull(ReportExplorerManager.getInstance().getReportExplorer(report));
        // The consumer runs while the menu is shown and fires Selection on the entry whose label
        // is the report name.
        recentReports(menu -> ResultUi.menuItem(menu, report.getName()).notifyListeners(SWT.Selection, new Event()));
        Workbench.dispatch(300);
        assertNotNull(ReportExplorerManager.getInstance().getReportExplorer(report), "opened from the menu");
        // Choosing the entry while the report is already shown must leave the entry in the list.
        recentReports(menu -> ResultUi.menuItem(menu, report.getName()).notifyListeners(SWT.Selection, new Event()));
        assertTrue(recentReports().contains(report.getName()), "still listed when chosen while shown");
    }

    @Test
    void recentReportOpensAgainAfterItsProjectWasClosedAndOpened() throws Exception {
        Report report = Workbench.importReport("reopened-" + System.currentTimeMillis());
        new OpenReportAction(report).run();
        ReportExplorerManager.getInstance().closeReport(report);
        // Each choice is followed by a dispatch so the open finishes before the next step.
        Consumer<Menu> choose = menu -> {
            ResultUi.menuItem(menu, report.getName()).notifyListeners(SWT.Selection, new Event());
            Workbench.dispatch(300);
        };
        StructuredSelection project = new StructuredSelection(ManagerUi.fixture());
        // Both uses share one menu. The first reopens the closed report. The second closes and
        // reopens the fixture project, then chooses again, so the entry must resolve through the
        // new project connection.
        recentReports(choose, menu -> {
            CloseProjectAction close = new CloseProjectAction();
            close.selectionChanged(null, project);
            close.run(null);
            OpenProjectAction open = new OpenProjectAction();
            open.selectionChanged(null, project);
            open.run(null);
            choose.accept(menu);
        });
        // The same report as reached through Workbench.reportProject() after the reopen, which is
        // the object the explorer binding is checked against.
        Report reloaded = ManagerUi.as(Workbench.reportProject(), report);
        assertNotNull(ReportExplorerManager.getInstance().getReportExplorer(reloaded), "opened through the new connection");
    }

    /** The labels of File > Recent Reports. */
    private static List<String> recentReports() {
        List<String> labels = new ArrayList<>();
        // A single show of the menu, with every item's label collected.
        recentReports(menu -> {
            for (MenuItem menuItem : menu.getItems()) {
                labels.add(menuItem.getText());
            }
        });
        return labels;
    }

    /**
     * Hands on File > Recent Reports, shown once for each use: the menus extension's contribution to a file menu as
     * the IDE workbench builds it (its new.ext group marker), with its dynamic ReportHistoryContributionItem.
     */
    @SafeVarargs
    private static void recentReports(Consumer<Menu>... uses) {
        MenuManager file = new MenuManager("File", IWorkbenchActionConstants.M_FILE);
        // The group marker is added before populating, so contributions placed relative to it have
        // a place to go.
        file.add(new GroupMarker(IWorkbenchActionConstants.NEW_EXT));
        IMenuService service = PlatformUI.getWorkbench().getService(IMenuService.class);
        service.populateContributionManager(file, "menu:file");
        try {
            // The Recent Reports submenu is looked up by its contribution id.
            IContributionItem item = file.find("menu.report.recentReports.nonRestricted");
            assertNotNull(item, "Recent Reports contributed to the file menu");
            // A context menu on the window's shell gives a real SWT Menu without touching the
            // workbench menu bar.
            Menu recent = ((MenuManager) item).createContextMenu(ManagerUi.page().getWorkbenchWindow().getShell());
            for (Consumer<Menu> use : uses) {
                // A Show before each use makes the dynamic item rebuild its entries from the
                // current history. The Hide ends that cycle, so the next use sees fresh entries.
                recent.notifyListeners(SWT.Show, new Event());
                use.accept(recent);
                recent.notifyListeners(SWT.Hide, new Event());
            }
        } finally {
            // The finally block runs even when an assertion fails, so the contributions and the
            // menu never outlive the call.
            service.releaseContributions(file);
            file.dispose();
        }
    }
}
