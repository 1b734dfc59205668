/*
 * Tests the Properties view's tabbed sections for a report, a test and a subtest opened in a
 * Report Explorer. show selects an element in the explorer tree and opens one tab, returning the
 * TabbedPropertySheetPage. ReportUi.section checks for the expected section class, and texts and
 * visible read only widgets that are currently visible. The second test edits the description as
 * the owner, then with the fixture closed logs in as "reader". It checks that the field is
 * read-only there and that the stored description is unchanged.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.view.properties.DescriptionSection;
import de.vw.exam.client.report.manager.view.properties.MetaDataPropertySection;
import de.vw.exam.client.report.manager.view.properties.ReportDetailsPropertySection;
import de.vw.exam.client.report.manager.view.properties.ReportErrorPropertySection;
import de.vw.exam.client.report.manager.view.properties.SubtestDetailsPropertySection;
import de.vw.exam.client.report.manager.view.properties.TestDetailsPropertySection;
import de.vw.exam.client.report.manager.view.properties.TestStatisticsPropertySection;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.junit.jupiter.api.Test;

/** The property sections of a report, a test and a subtest in the Properties view; description edits. */
class PropertySectionsTest {

    /**
     * Ids of the property tabs passed to show.
     */
    private static final String GENERAL = "propertyTab.report.general.nonRestricted";
    private static final String DESCRIPTION = "propertyTab.report.description.nonRestricted";

    @Test
    void reportTestAndSubtestShowTheirDetails() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("properties"));
        ReportExplorerView explorer = ResultUi.explorer(report);

        TabbedPropertySheetPage page = show(explorer, report, GENERAL);
        ReportUi.section(page, ReportDetailsPropertySection.class);
        // The report's name must be among the visible texts of its details section.
        assertTrue(texts(page).contains(report.getName()), texts(page).toString());

        Object lockAllDoors = test(explorer, "LockAllDoors");
        page = show(explorer, lockAllDoors, GENERAL);
        ReportUi.section(page, TestDetailsPropertySection.class);
        // Name, id and valuation of the test as they come from the imported report.
        assertTrue(texts(page).containsAll(List.of("LockAllDoors", "TC-201", "ERROR")), texts(page).toString());
        page = show(explorer, lockAllDoors, "propertyTab.report.statistics.nonRestricted");
        ReportUi.section(page, TestStatisticsPropertySection.class);
        assertTrue(texts(page).contains("00:00:01:10"), "duration: " + texts(page));
        page = show(explorer, lockAllDoors, "propertyTab.report.errors.nonRestricted");
        ReportUi.section(page, ReportErrorPropertySection.class);
        // The first column of the first error row holds the exception type.
        assertEquals("TimeoutException", visible(page, Table.class).getItem(0).getText(0));

        page = show(explorer, test(explorer, "OpenWindow"), "propertyTab.report.metaData.nonRestricted");
        ReportUi.section(page, MetaDataPropertySection.class);
        Tree metadata = visible(page, Tree.class);
        // The row is found by its path from "Parameters" down to "speed".
        assertEquals("speed", ReportUi.find(metadata, "Parameters", "speed").getText(0));

        // The tree item is found through a predicate on its data, and getData yields the model
        // element to select.
        Object closingForce = ReportUi.item(explorer, d -> d instanceof Subtest
                && "Closing force".equals(((Subtest) d).getName())).getData();
        page = show(explorer, closingForce, GENERAL);
        ReportUi.section(page, SubtestDetailsPropertySection.class);
        assertTrue(texts(page).containsAll(List.of("Closing force", "TableSubtest")), texts(page).toString());
        Workbench.screenshot("subtest-details");
    }

    @Test
    void descriptionEditIsWrittenOnlyWithTheWriteRight() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("description"));
        ReportExplorerView explorer = ResultUi.explorer(report);
        TabbedPropertySheetPage page = show(explorer, report, DESCRIPTION);
        ReportUi.section(page, DescriptionSection.class);
        Text description = visible(page, Text.class);
        assertEquals("Nightly regression run of the door control unit.", description.getText());
        description.setText("Weekend run.");
        // The edit is committed on FocusOut, and the stored value is then reloaded to prove it was
        // written.
        description.notifyListeners(SWT.FocusOut, new Event());
        Workbench.dispatch(200);
        assertEquals("Weekend run.", ResultUi.read(s -> ((Report) s.reload(report)).getDescription()));

        // The owner's explorer is closed before the fixture project is closed for the reader's
        // session.
        ReportExplorerManager.getInstance().closeReport(report);
        ManagerUi.withFixtureClosed(() -> {
            IProject reader = ManagerUi.loginProject("reader");
            try {
                // The same report is looked up by id through the reader's project.
                ReportExplorerView readerExplorer = ResultUi.explorer(ManagerUi.report(reader, report.getId()));
                Object seen = ReportUi.item(readerExplorer, d -> d instanceof Report).getData();
                TabbedPropertySheetPage readerPage = show(readerExplorer, seen, DESCRIPTION);
                Text readerText = visible(readerPage, Text.class);
                assertFalse(readerText.getEditable(), "read only for the reader");
                // setText changes even a non-editable Text, so FocusOut must bring back the stored
                // value rather than write it.
                readerText.setText("Reader's run.");
                readerText.notifyListeners(SWT.FocusOut, new Event());
                Workbench.dispatch(200);
                assertEquals("Weekend run.", readerText.getText(), "the stored text is shown again");
            } finally {
                // The reader's project is removed even when an assertion fails.
                ManagerUi.delete(reader);
            }
        });
        // Reading as the owner shows that the reader's edit was never stored.
        assertEquals("Weekend run.", ResultUi.read(s -> ((Report) s.reload(report)).getDescription()));
    }

    private static TabbedPropertySheetPage show(ReportExplorerView explorer, Object element, String tab)
            throws Exception {
        return ReportUi.properties(explorer, explorer.getTreeViewer(), element, tab);
    }

    private static Object test(ReportExplorerView explorer, String name) {
        // Fully qualified to tell the model's Test apart from the imported JUnit annotation.
        return ReportUi.item(explorer, d -> d instanceof de.vw.exam.client.report.datamodel.Test
                && name.equals(((de.vw.exam.client.report.datamodel.Test) d).getName())).getData();
    }

    private static List<String> texts(TabbedPropertySheetPage page) {
        // Only visible Text widgets count, so controls that are on the page but not shown do not
        // enter the check.
        return ManagerUi.widgets((Composite) page.getControl(), Text.class).stream().filter(Text::isVisible)
                .map(Text::getText).toList();
    }

    private static <T extends org.eclipse.swt.widgets.Control> T visible(TabbedPropertySheetPage page,
            Class<T> type) {
        // Returns the first visible control of the type, and get() throws if there is none.
        return ManagerUi.widgets((Composite) page.getControl(), type).stream().filter(c -> c.isVisible())
                .findFirst().get();
    }
}
