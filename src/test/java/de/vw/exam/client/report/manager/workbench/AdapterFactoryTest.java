/*
 * Resolves report-model entities through Platform's adapter manager and checks what the adapters
 * return: labels, the parent chain from report to group to test, children, and manager data. It
 * also checks which adapter types are registered for groups and tests and which are not. The other
 * tests cover a report project's label and icon when its connection fails and after it is closed,
 * and the rule that a user denied read access sees no child projects. The helpers resolve
 * IWorkbenchAdapter for each element, so every element passed to them must have one.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.manager.action.OpenReportAction;
import de.vw.exam.client.report.manager.api.adapter.IDatabaseManagerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.report.manager.api.adapter.WorkbenchProjectWorkbenchAdapter;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.model.IWorkbenchAdapter;

/** Labels, children and parents of report-model entities through the registered adapter factory. */
class AdapterFactoryTest {

    @org.junit.jupiter.api.Test
    void adaptersLabelAndNestTheReportTree() throws Exception {
        // The millisecond suffix keeps each imported report's name distinct from earlier imports.
        Report report = Workbench.importReport("adapt-" + System.currentTimeMillis());
        IWorkbenchAdapter reportAdapter = adapter(report, IWorkbenchAdapter.class);
        assertEquals(report.getName(), reportAdapter.getLabel(report));
        assertEquals(ManagerUi.fixture(), reportAdapter.getParent(report));
        Object[] groups = reportAdapter.getChildren(report);
        // Labels are compared as sets, so the order of the children is not checked.
        assertEquals(Set.of("Window lift", "Central locking"), labels(groups), "the root group is not shown");

        Grp window = (Grp) find(groups, "Window lift");
        IWorkbenchAdapter groupAdapter = adapter(window, IWorkbenchAdapter.class);
        assertEquals(report, groupAdapter.getParent(window));
        Object[] tests = groupAdapter.getChildren(window);
        assertEquals(Set.of("OpenWindow", "CloseWindow"), labels(tests));
        Test close = (Test) find(tests, "CloseWindow");
        assertEquals(window, adapter(close, IWorkbenchAdapter.class).getParent(close));
        // Only contains is asserted, because a test may have more children than this one entry.
        assertTrue(labels(adapter(close, IWorkbenchAdapter.class).getChildren(close)).contains("Closing force"));

        IReportManagerAdapter manager = adapter(report, IReportManagerAdapter.class);
        assertEquals("Report", manager.getType(report));
        assertFalse(manager.getCreationTime(report).isEmpty());
        assertEquals("Nightly regression run of the door control unit.", manager.getDescription(report));
        assertNotNull(adapter(report, IDatabaseManagerAdapter.class));
        assertNotNull(adapter(report, IReportExplorerAdapter.class));
        // The adapter manager returns null when no adapter of the type is registered, and that
        // null is what these asserts expect.
        assertNull(adapter(window, IDatabaseManagerAdapter.class), "groups are neither copied nor moved");
        assertNull(adapter(close, IReportExplorerAdapter.class), "tests are neither renamed nor deleted");
        assertNotNull(adapter(close, IActionFilter.class));

        // Opening the report and expanding its tree only prepares the screenshot. Nothing here is
        // asserted.
        new OpenReportAction(report).run();
        ReportExplorerManager.getInstance().getReportExplorer(report).getTreeViewer().expandAll();
        Workbench.screenshot("adapter-labels");
    }

    @org.junit.jupiter.api.Test
    void reportProjectStatesShowInLabelIconAndChildren() throws Exception {
        IProject failing = ManagerUi.loginProject("nobody");
        try {
            ReportProject node = new ReportProject(failing);
            WorkbenchProjectWorkbenchAdapter adapter = (WorkbenchProjectWorkbenchAdapter) adapter(node,
                    IWorkbenchAdapter.class);
            // While the connection fails, the label is the project name followed by " - " and more
            // text. The whole label is given as the failure message.
            assertTrue(adapter.getLabel(node).startsWith(failing.getName() + " - "), adapter.getLabel(node));
            assertEquals("icons/obj16/reportproject_noconnect.gif", adapter.getImageKey(node));
            assertEquals(0, adapter.getChildren(node).length);
            // Once the project is closed, its label falls back to the plain name and its icon to
            // the closed one.
            WorkbenchProjectWorkbenchAdapter.closeProject(failing);
            assertEquals(failing.getName(), adapter.getLabel(node));
            assertEquals("icons/obj16/reportproject_closed.gif", adapter.getImageKey(node));
            assertEquals("icons/obj16/reportproject.gif", adapter.getImageKey(ManagerUi.fixture()));
        } finally {
            // The login project is deleted even when an assertion fails, so later tests do not
            // find it.
            ManagerUi.delete(failing);
        }
    }

    @org.junit.jupiter.api.Test
    void projectChildrenNeedTheReadRight() throws Exception {
        Project denied = ManagerUi.subProject("denied", null);
        Project inner = ManagerUi.subProject("inner", denied);
        // DENY is granted to "reader" only, so the test's own connection still lists the inner
        // project, as the next assertion shows.
        ManagerUi.grant(denied, "reader", AuthorizationKind.DENY);
        assertEquals(Set.of(inner.getName()), labels(adapter(denied, IWorkbenchAdapter.class).getChildren(denied)));
        DbConnection reader = ManagerUi.readerConnection();
        try {
            DbSession session = reader.createSession();
            session.beginTransaction();
            // The project is reloaded in a session of the reader's connection, so its children are
            // filtered by the reader's rights, which yields none.
            Project seen = (Project) session.reload(denied);
            session.commitTransaction();
            assertEquals(0, adapter(seen, IWorkbenchAdapter.class).getChildren(seen).length);
        } finally {
            // The reader's connection is disposed even if the assertion fails.
            reader.dispose();
        }
    }

    private static <T> T adapter(Object element, Class<T> type) {
        return Platform.getAdapterManager().getAdapter(element, type);
    }

    private static Set<String> labels(Object[] elements) {
        // The TreeSet sorts the labels and merges equal ones, so callers compare sets and not
        // counts.
        Set<String> labels = new TreeSet<>();
        for (Object element : elements) {
            labels.add(adapter(element, IWorkbenchAdapter.class).getLabel(element));
        }
        return labels;
    }

    private static Object find(Object[] elements, String label) {
        for (Object element : elements) {
            if (label.equals(adapter(element, IWorkbenchAdapter.class).getLabel(element))) {
                return element;
            }
        }
        // An AssertionError names the missing label, so a failed lookup reads as a test failure.
        throw new AssertionError("no " + label);
    }
}
