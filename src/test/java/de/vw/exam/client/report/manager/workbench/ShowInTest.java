/*
 * Drives the two show-in commands between the report model browser and a report's explorer in the
 * running workbench. Each test imports a report whose name is made unique by the current time. It
 * then puts the browser into a known selection, selects an element in the explorer and runs the
 * command by its id. Finally it checks which part became active and what the browser's tree and
 * table now select. The test that the explorer selects is looked up inside a read session on the
 * report project and then used as a viewer selection after that session ends.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.action.OpenReportAction;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/** Show in Report Model Browser / Show in Report Explorer commands. */
class ShowInTest {

    /**
     * Both commands are run through the command framework by id, so the handler takes the active
     * part and its selection the same way a menu entry would.
     */
    private static final String SHOW_IN_BROWSER = "command.report.showInReportModelBrowser.nonRestricted";
    private static final String SHOW_IN_EXPLORER = "command.report.showInReportExplorer.nonRestricted";

    @org.junit.jupiter.api.Test
    void testInTheExplorerIsShownWithItsReportInTheBrowser() throws Exception {
        Report report = Workbench.importReport("showin-" + System.currentTimeMillis());
        ReportModelBrowserView browser = ManagerUi.browser();
        // Selecting the project in the tree fills the browser table with its reports, which
        // firstOtherRow then reads.
        ManagerUi.selectInTree(browser, ManagerUi.fixture());
        // another row is selected first, so the report's selection is the command's doing
        ManagerUi.selectInTable(browser, ManagerUi.fixture(), firstOtherRow(browser, report));
        new OpenReportAction(report).run();
        // The lookup depends on OpenReportAction having already opened an explorer for this
        // report.
        ReportExplorerView explorer = ReportExplorerManager.getInstance().getReportExplorer(report);
        Test test = test(report, "Window lift", "CloseWindow");
        // Passing true reveals the selected test. Activating the explorer makes it the active
        // part, whose selection the command then reads.
        explorer.getTreeViewer().setSelection(new StructuredSelection(test), true);
        ManagerUi.page().activate(explorer);
        Workbench.dispatch(200);

        ManagerUi.execute(SHOW_IN_BROWSER);
        Workbench.dispatch(200);
        assertEquals(browser, ManagerUi.page().getActivePart());
        // The report lies directly in the fixture project, so the tree must select that project
        // and the table must select the report, not the test.
        assertEquals(ManagerUi.fixture(), first(browser.getTreeViewer().getSelection()));
        assertEquals(report, first(browser.getTableViewer().getSelection()));
        Workbench.screenshot("show-in-browser");
    }

    @org.junit.jupiter.api.Test
    void reportOfASubProjectIsShownInExplorerAndBack() throws Exception {
        Report report = Workbench.importReport("showsub-" + System.currentTimeMillis());
        Project sub = ManagerUi.subProject("showin", null);
        ManagerUi.moveTo(report, sub);
        ReportModelBrowserView browser = ManagerUi.browser();
        ManagerUi.selectInTable(browser, sub, report);
        ManagerUi.execute(SHOW_IN_EXPLORER);
        ReportExplorerView explorer = ReportExplorerManager.getInstance().getReportExplorer(report);
        assertNotNull(explorer, "opened in an explorer");
        assertEquals(explorer, ManagerUi.page().getActivePart());

        // Selecting the fixture project again moves the browser away from the sub-project, so the
        // assertion on sub below proves the command navigated there.
        ManagerUi.selectInTree(browser, ManagerUi.fixture());
        // A group rather than a test is selected here, so the command must also lead from a group
        // back to its report.
        Grp group = (Grp) test(report, "Central locking", "LockAllDoors").getGrp();
        explorer.getTreeViewer().setSelection(new StructuredSelection(group), true);
        ManagerUi.page().activate(explorer);
        Workbench.dispatch(200);
        ManagerUi.execute(SHOW_IN_BROWSER);
        assertEquals(sub, first(browser.getTreeViewer().getSelection()), "the sub-project holding the report");
        assertEquals(report, first(browser.getTableViewer().getSelection()));
    }

    /**
     * Returns the data of the first table row that is not the report; rows.get(0) throws
     * IndexOutOfBoundsException when the table is empty or holds only the report.
     */
    private static Object firstOtherRow(ReportModelBrowserView browser, Report report) {
        List<?> rows = List.of(browser.getTableViewer().getTable().getItems()).stream().map(i -> i.getData())
                .filter(d -> !report.equals(d)).toList();
        return rows.get(0);
    }

    private static Object first(Object selection) {
        // Throws ClassCastException for a selection that is not structured and returns null for an
        // empty one.
        return ((IStructuredSelection) selection).getFirstElement();
    }

    /** The test of that name in the group of that name of the report. */
    private static Test test(Report report, String group, String name) throws Exception {
        return ManagerUi.read(Workbench.reportProject(), s -> {
            // The report is reloaded into the session so that its groups and tests are read there.
            for (Grp grp : ((Report) s.reload(report)).getGrps()) {
                if (group.equals(grp.getName())) {
                    for (Test test : grp.getTests()) {
                        if (name.equals(test.getName())) {
                            // The result is discarded; the group's name is read while the session
                            // is still open, before the test is returned out of it.
                            test.getGrp().getName();
                            return test;
                        }
                    }
                }
            }
            // Thrown inside the read callback, so the calling test fails with the missing test's
            // name; the group name is not part of the message.
            throw new AssertionError("no test " + name);
        });
    }
}
