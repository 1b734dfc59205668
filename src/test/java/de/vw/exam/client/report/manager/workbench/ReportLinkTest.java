/*
 * Tests Copy Link in a Report Explorer and opening the link it produces. copyLink activates a
 * view, selects elements in it, runs the copy command and reads the text from the system
 * clipboard. The round-trip test hides the view, reopens the report project without a connection
 * and passes the link to OpenLinkStartup as "-o <link>". It then waits for an explorer that has
 * the test selected and copies two elements from it. A second test checks that the link search
 * engine refuses links to an unknown id and malformed links.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.host.OpenLinkStartup;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewReference;

/**
 * Copy Link puts an examrm: link on the clipboard; given to the host application as "-o <link>", the link search
 * engine opens its element again.
 */
class ReportLinkTest {

    static String copyLink(ReportExplorerView view, Object... elements) throws Exception {
        // The view is activated first, so the copy command works on this view's selection.
        ChartEditorTest.page().activate(view);
        view.getTreeViewer().setSelection(new StructuredSelection(elements), true);
        Workbench.dispatch(200);
        ManagerUi.execute("command.report.copyLink.nonRestricted");
        // The Clipboard is bound to the current display and disposed in finally whatever the read
        // returns.
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        try {
            return (String) clipboard.getContents(TextTransfer.getInstance());
        } finally {
            clipboard.dispose();
        }
    }

    @org.junit.jupiter.api.Test
    void copiedLinkLeadsBackToTheTest() throws Exception {
        Report report = ResultUi.importReport(ResultUi.unique("report"), null, xml -> xml, Map.of());
        Test test = ResultUi.test(report, "LockAllDoors");
        ReportExplorerView view = ResultUi.explorer(report);
        String link = copyLink(view, test);
        // The link starts with the "examrm:" scheme and ends with the element's id, for example
        // "&id=17" for id 17.
        assertTrue(link.startsWith("examrm:") && link.endsWith("&id=" + test.getId()), link);
        // Hides the explorer, so only opening the link can show the test in an explorer again.
        ChartEditorTest.page().hideView(view);
        Workbench.dispatch(300);

        Object[] shown = new Object[2]; // the explorer and its selected test, as the reconnected project loads them
        ManagerUi.withFixtureClosed(() -> {
            Workbench.reportProject().open(null); // open but not connected yet, as just after the start
            OpenLinkStartup.open("-o", link); // as the host application hands on its "-o <link>" argument
            ManagerUi.waitUntil("the test selected in a Report Explorer", () -> {
                for (IViewReference reference : ManagerUi.page().getViewReferences()) {
                    // Checks every view reference; getPart(false) does not create views that have
                    // not been created yet.
                    if (reference.getPart(false) instanceof ReportExplorerView explorer
                            && ((IStructuredSelection) explorer.getTreeViewer().getSelection())
                                    .getFirstElement() instanceof Test selected
                            && selected.getId().equals(test.getId())) {
                        shown[0] = explorer;
                        shown[1] = selected;
                    }
                }
                // Polls until some explorer has a Test with the same id selected; ids are compared
                // because that object comes from the reopened project.
                return shown[0] != null;
            });
        });
        Workbench.screenshot("link-opened");

        // The second test is loaded through the same report project, so both elements of the next
        // copy come from one connection.
        Test other = ManagerUi.as(Workbench.reportProject(), ResultUi.test(report, "OpenWindow"));
        String two = copyLink((ReportExplorerView) shown[0], shown[1], other);
        // Two selected elements give two links joined by Activator.CR; Pattern.quote makes split
        // treat that separator literally.
        assertEquals(2, two.split(java.util.regex.Pattern.quote(Activator.CR)).length, two);
    }

    @org.junit.jupiter.api.Test
    void linksToMissingElementsAreRefused() throws Exception {
        Report report = ResultUi.importReport(ResultUi.unique("bad"), null, xml -> xml, Map.of());
        String link = copyLink(ResultUi.explorer(report), report);
        // Only the trailing digits after "id=" are replaced with -1, so the link is still well
        // formed but names no element.
        assertFalse(Reportmanager.getLinkSearchEngine().search(link.replaceAll("id=\\d+$", "id=-1"), true));
        // A link with nothing parsable after the scheme must be refused as well.
        assertFalse(Reportmanager.getLinkSearchEngine().search("examrm:nonsense", true));
    }
}
