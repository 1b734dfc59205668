/*
 * Checks the user-rights label decorator, which appends " (Read Only)" to projects and reports
 * that the current login may not write. One test watches the suffix in the browser tree of a
 * second report project, opened with the reader login while the fixture project is closed. The
 * other calls the registered decorator directly with entities loaded through the administrator's
 * connection and the reader's connection. Both tests build the same data: one sub-project without
 * rights and one on which reader is granted READ_WRITE.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** Label decorators; UserRightsDecorator marks what the login may not write. */
class DecoratorTest {

    @Test
    void readerSeesReadOnlyProjectsMarked() throws Exception {
        // Only the second project is granted to reader, so the first stays readable for that login
        // but not writable.
        Project readOnly = ManagerUi.subProject("only-read", null);
        Project writable = ManagerUi.subProject("may-write", null);
        ManagerUi.grant(writable, "reader", AuthorizationKind.READ_WRITE);
        ManagerUi.withFixtureClosed(() -> {
            // the reader login gets a report project of its own while the fixture's is closed
            IProject reader = ManagerUi.loginProject("reader");
            try {
                ReportModelBrowserView browser = ManagerUi.browser();
                // The element must be loaded through the reader's project, because that project's
                // browser nodes are different objects from the fixture's.
                Project only = ManagerUi.as(reader, readOnly);
                ManagerUi.selectInTree(browser, only);
                // The suffix is added after the tree's own label, so the test waits for it to
                // appear before comparing the full text.
                ManagerUi.waitUntil("decorated labels", () -> text(browser, only).endsWith(" (Read Only)"));
                assertEquals(readOnly.getName() + " (Read Only)", text(browser, only));
                assertEquals(writable.getName(), text(browser, ManagerUi.as(reader, writable)));
                Workbench.screenshot("read-only-decoration");
            } finally {
                // Runs even when an assertion fails, so the reader project never stays in the
                // workspace while the fixture is reopened.
                ManagerUi.delete(reader);
            }
        });
    }

    @Test
    void registeredDecoratorMarksOnlyWhatTheLoginMayNotWrite() throws Exception {
        Project readOnly = ManagerUi.subProject("only-read", null);
        Project writable = ManagerUi.subProject("may-write", null);
        ManagerUi.grant(writable, "reader", AuthorizationKind.READ_WRITE);
        // The report is placed in the read-only project, so the reader's missing write right
        // covers it as well.
        Report report = Workbench.importReport("decorate-" + System.currentTimeMillis());
        ManagerUi.moveTo(report, readOnly);
        ILightweightLabelDecorator decorator = PlatformUI.getWorkbench().getDecoratorManager()
                .getLightweightLabelDecorator("decorator.report.userRights.nonRestricted");
        // With the fixture's own connection the decorator sees the administrator, who gets no
        // suffix.
        assertEquals("", suffix(decorator, readOnly), "the administrator may write everywhere");
        DbConnection reader = ManagerUi.readerConnection();
        try {
            // Reloading through this session gives the decorator entities bound to the reader
            // login, and that login decides the suffix.
            DbSession session = reader.createSession();
            session.beginTransaction();
            assertEquals(" (Read Only)", suffix(decorator, session.reload(readOnly)));
            assertEquals("", suffix(decorator, session.reload(writable)));
            assertEquals(" (Read Only)", suffix(decorator, session.reload(report)));
            session.commitTransaction();
        } finally {
            // The connection is disposed even after a failed assertion; the commit is skipped in
            // that case.
            reader.dispose();
        }
    }

    /** The suffix the decorator adds to the element's label. */
    private static String suffix(ILightweightLabelDecorator decorator, Object element) {
        // Collects only suffixes and ignores prefixes, overlays, colours and fonts, so an empty
        // result means the decorator added no suffix.
        StringBuilder suffix = new StringBuilder();
        decorator.decorate(element, new IDecoration() {
            @Override
            public void addSuffix(String text) {
                suffix.append(text);
            }

            @Override
            public void addPrefix(String text) {
            }

            @Override
            public void addOverlay(ImageDescriptor overlay) {
            }

            @Override
            public void addOverlay(ImageDescriptor overlay, int quadrant) {
            }

            @Override
            public void setForegroundColor(Color color) {
            }

            @Override
            public void setBackgroundColor(Color color) {
            }

            @Override
            public void setFont(Font font) {
            }

            @Override
            public IDecorationContext getDecorationContext() {
                // The default context is handed to any decorator that asks for one.
                return DecorationContext.DEFAULT_CONTEXT;
            }
        });
        return suffix.toString();
    }

    private static String text(ReportModelBrowserView browser, Object element) {
        // Lets pending label updates run before the item is read.
        Workbench.dispatch(50);
        TreeItem item = (TreeItem) browser.getTreeViewer().testFindItem(element);
        // An element the tree has made no item for yields an empty string rather than an
        // exception, so waitUntil keeps polling.
        return item == null ? "" : item.getText();
    }
}
