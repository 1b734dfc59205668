/*
 * Imports a report that carries teach (replay) data and checks three ways of seeing it: the
 * report's IActionFilter attribute "hasReplayData", the "Delete Replay Data" entry in the
 * browser's context menu, and the Teachdata row itself. It then deletes the data through
 * DeleteReplayDataAction and checks that all three are gone. A second test runs the same action on
 * a report loaded through a read-only login and checks that the data survives. The static helpers
 * build the report, read its teach data from the database and run the action.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Teachdata;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;
import de.vw.exam.client.report.manager.view.action.DeleteReplayDataAction;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionFilter;

/** Delete the replay (teach) data of a report. */
class ReplayDataTest {

    /**
     * Content of the teach data file that goes into the imported archive under the name
     * "teachData.xml".
     */
    static final String TEACH_DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<teachData testsuite=\"Door control unit\">"
            + "<item identifier=\"door.speed\" test=\"OpenWindow\"><callstack>0</callstack><data>speed=fast</data></item>"
            + "</teachData>\n";

    static Report reportWithTeachData(String name) throws Exception {
        // The XML edit inserts a teachData element naming the file just before resultData, and the
        // map supplies that file's bytes, so import links the two.
        return ResultUi.importReport(name, null,
                xml -> xml.replace("<resultData>", "<teachData filename=\"teachData.xml\"/>\n  <resultData>"),
                Map.of("teachData.xml", TEACH_DATA.getBytes(StandardCharsets.UTF_8)));
    }

    static Teachdata teachData(Report report) throws Exception {
        // Reloads the report in a new session, so the answer reflects the database and not a
        // cached object; null once the teach data is gone.
        return ResultUi.read(s -> ((Report) s.reload(report)).getTeachData());
    }

    static boolean offered(Report report) throws Exception {
        ReportModelBrowserView browser = ManagerUi.browser();
        ManagerUi.selectInTable(browser, ManagerUi.fixture(), report);
        // "Offered" means the table's popup menu, with the report selected, has this label.
        return ResultUi.popupLabels(browser.getTableViewer().getControl()).contains("Delete Replay Data");
    }

    /** Runs the action of the report's context menu without its confirmation question. */
    static void delete(Report report) {
        DeleteReplayDataAction action = new DeleteReplayDataAction();
        action.setAllowUserInteraction(false);
        // The action acts on the selection it is given here, so selectionChanged has to come
        // before run.
        action.selectionChanged(action, new StructuredSelection(report));
        action.run(action);
    }

    @org.junit.jupiter.api.Test
    void replayDataIsDeletedAndNoLongerOffered() throws Exception {
        Report report = reportWithTeachData(ResultUi.unique("report"));
        Teachdata data = teachData(report);
        assertNotNull(data, "teach data imported");
        // The same filter object is asked again after the deletion, so its answer has to follow
        // the database.
        IActionFilter filter = Platform.getAdapterManager().getAdapter(report, IActionFilter.class);
        assertTrue(filter.testAttribute(report, "hasReplayData", "true"));
        assertTrue(offered(report), "the browser offers the deletion");
        Workbench.screenshot("replay-data-offered");

        delete(report);
        assertNull(teachData(report));
        // The Teachdata row is looked up by the id captured before the deletion, to prove it was
        // removed and not just unlinked.
        assertNull(ResultUi.read(s -> s.get(Teachdata.class, data.getId())), "the row is deleted");
        assertFalse(filter.testAttribute(report, "hasReplayData", "true"));
        assertFalse(offered(report));
    }

    @org.junit.jupiter.api.Test
    void readerCannotDeleteReplayData() throws Exception {
        Report report = reportWithTeachData(ResultUi.unique("reader"));
        ManagerUi.withFixtureClosed(() -> {
            IProject reader = ManagerUi.loginProject("reader");
            try {
                // The report is loaded through the reader project's own connection, so the action
                // runs with that login's rights.
                DbSession session = DbFactory.getDbConnection(reader).createSession();
                session.beginTransaction();
                Report seen = (Report) session.get(Report.class, report.getId());
                session.commitTransaction();
                // Whatever the action does under this login, the check after the block reads
                // through the default connection and expects the teach data to remain.
                delete(seen);
            } finally {
                // The reader project is deleted even when the action throws.
                ManagerUi.delete(reader);
            }
        });
        assertNotNull(teachData(report), "READ is not enough to delete");
    }
}
