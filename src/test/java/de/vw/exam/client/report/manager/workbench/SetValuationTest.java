/*
 * UI tests for setting valuations and comments on tests and subtests. Each test imports a uniquely
 * named report, registers a handler for the dialog by its title, then triggers the command that
 * opens it from the explorer popup, a page button or a property tab. Afterwards the database is
 * read in a session, where testOf finds a test by name across the report's groups and history
 * renders entries as old>new user comment. The cases cover a test valuation rolling up to its
 * group and the root group, a subtest valuation passed to its test on save, the copy dialog
 * refusing a run without comment, and a reader login that may not set valuations.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.manager.editors.TestCaseEditor;
import de.vw.exam.client.report.manager.editors.page.SubtestMasterDetailsPage;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Set valuation and comment of a test (explorer action) and of a subtest (wizard of the subtest page). */
class SetValuationTest {

    @AfterEach
    void closeEditors() {
        // Closing without saving drops editor changes that a failed test left behind.
        ManagerUi.page().closeAllEditors(false);
    }

    @Test
    void testValuationIsSetWithHistoryAndRolledUpToGroupAndReport() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("valuation"));
        ReportExplorerView explorer = ResultUi.explorer(report);
        ReportUi.select(explorer, test(explorer, "LockAllDoors"));
        // Starts true, so the check also fails if the wizard never opens.
        AtomicBoolean finishWithDashes = new AtomicBoolean(true);
        StringBuilder preselected = new StringBuilder();
        ManagerUi.onShell("Test Valuation", wizard -> {
            Combo valuation = ManagerUi.widgets(wizard, Combo.class).get(0);
            // Records the preselected valuation before it is changed.
            preselected.append(valuation.getText());
            // The index is looked up by text, so the item order of the combo does not matter.
            valuation.select(List.of(valuation.getItems()).indexOf("PASS"));
            Text comment = ManagerUi.widgets(wizard, Text.class).get(0);
            // A comment of only dashes is tried first, and Finish must be disabled for it.
            comment.setText("---");
            finishWithDashes.set(finish(wizard).isEnabled());
            comment.setText("bench module replaced");
            ManagerUi.press(wizard, "Finish");
        });
        // The popup command opens the wizard, which the handler registered above fills and
        // finishes.
        ResultUi.popup(explorer.getTreeViewer().getControl(), "Set Valuation/Comment");
        Workbench.dispatch(300);
        assertFalse(finishWithDashes.get(), "a comment is required");
        assertEquals("ERROR", preselected.toString(), "the single test's valuation is preselected");
        Workbench.screenshot("valuation-set");

        ResultUi.read(s -> {
            de.vw.exam.client.report.datamodel.Test test = testOf(s, report, "LockAllDoors");
            assertEquals(ValuationEnum.PASS, test.getValuation());
            assertEquals("bench module replaced", test.getValuationComment());
            // One history entry is expected: ERROR to PASS by the user "report" with the given
            // comment.
            assertEquals(List.of("ERROR>PASS report bench module replaced"), history(test.getHistory()));
            assertEquals(ValuationEnum.PASS, test.getGrp().getValuation(), "the group follows its only test");
            // The root group is taken from a report reloaded in the session, so the saved value is
            // checked.
            assertEquals(ValuationEnum.PASS, ReportHome.getRootGroup((Report) s.reload(report)).getValuation(),
                    "the report's root group was ERROR");
            return null;
        });
    }

    @Test
    void subtestWizardSetsTheSubtestAndTheSavedTestFollows() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("subtest-valuation"));
        TestCaseEditor editor = TestCaseEditorTest.open(report, "CloseWindow");
        Composite page = (Composite) ReportUi.page(editor, "SubTests", SubtestMasterDetailsPage.class)
                .getPartControl();
        // The subtest table is found by its name data, and get throws if no table carries it.
        Table subtests = ManagerUi.widgets(page, Table.class).stream()
                .filter(t -> "subtestViewer".equals(t.getData("name"))).findFirst().get();
        // Selecting the first row picks the subtest that the button then rates.
        ReportUi.click(subtests, 0);
        ManagerUi.onShell("SubTest Valuation", wizard -> {
            Combo valuation = ManagerUi.widgets(wizard, Combo.class).get(0);
            valuation.select(List.of(valuation.getItems()).indexOf("FAIL"));
            ManagerUi.widgets(wizard, Text.class).get(0).setText("limit is 80 N now");
            ManagerUi.press(wizard, "Finish");
        });
        ManagerUi.press(page, "Set Valuation/Comment");
        Workbench.dispatch(300);
        // The subtest valuation is held by the editor until doSave writes it.
        assertTrue(editor.isDirty());
        editor.doSave(null);
        Workbench.dispatch(300);

        ResultUi.read(s -> {
            de.vw.exam.client.report.datamodel.Test test = testOf(s, report, "CloseWindow");
            assertEquals(ValuationEnum.FAIL, test.getSubtests().iterator().next().getValuation());
            // Once saved, the test takes FAIL from its subtest, and its group follows.
            assertEquals(ValuationEnum.FAIL, test.getValuation(), "a test is rated by its worst subtest");
            assertTrue(history(test.getHistory()).contains("PASS>FAIL report limit is 80 N now"),
                    history(test.getHistory()).toString());
            assertEquals(ValuationEnum.FAIL, test.getGrp().getValuation());
            return null;
        });
    }

    @Test
    void copyDialogStaysOpenOnADoubleClickedRunWithoutComment() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("copy-valuation"));
        Workbench.importReport(ResultUi.unique("copy-valuation"));
        ReportExplorerView explorer = ResultUi.explorer(report);
        TabbedPropertySheetPage page = ReportUi.properties(explorer, explorer.getTreeViewer(),
                test(explorer, "OpenWindow"), "propertyTab.report.general.nonRestricted");
        List<Boolean> openAfterDoubleClick = new ArrayList<>();
        ManagerUi.onShell("Copy Final Valuation", dialog -> {
            Table runs = ManagerUi.widgets(dialog, Table.class).get(0);
            int row = 0;
            // Rows are scanned for the first run whose test has no valuation comment; if every run
            // has one, getItem throws once row passes the last row.
            while (((de.vw.exam.client.report.datamodel.Test) runs.getItem(row).getData()).getValuationComment() != null) {
                row++;
            }
            runs.setSelection(row);
            // A Selection followed by a DefaultSelection on the same row stands for a
            // double-click.
            Event click = new Event();
            click.item = runs.getItem(row);
            runs.notifyListeners(SWT.Selection, click);
            runs.notifyListeners(SWT.DefaultSelection, click);
            // The dialog must still be open, and it is cancelled so that it does not block the
            // test.
            openAfterDoubleClick.add(!dialog.isDisposed());
            if (!dialog.isDisposed()) {
                ManagerUi.press(dialog, "Cancel");
            }
        });
        ManagerUi.press((Composite) page.getControl(), "Copy Final Valuation...");
        // The single entry also shows the handler ran exactly once.
        assertEquals(List.of(true), openAfterDoubleClick, "OK is disabled without a comment");
    }

    @Test
    void readerMayNotSetValuations() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("valuation-reader"));
        ManagerUi.withFixtureClosed(() -> {
            IProject reader = ManagerUi.loginProject("reader");
            try {
                ReportExplorerView explorer = ResultUi.explorer(ManagerUi.report(reader, report.getId()));
                ReportUi.select(explorer, test(explorer, "LockAllDoors"));
                // The menu item is there but must be disabled for the reader login.
                assertFalse(ResultUi.menuItem(explorer.getTreeViewer().getControl(), "Set Valuation/Comment")
                        .isEnabled(), "setting a valuation needs READ_WRITE");
                explorer.getTreeViewer().getControl().getMenu().notifyListeners(org.eclipse.swt.SWT.Hide,
                        new org.eclipse.swt.widgets.Event());
            } finally {
                // The reader project is removed even when the check fails.
                ManagerUi.delete(reader);
            }
        });
    }

    private static Object test(ReportExplorerView explorer, String name) {
        // Returns the data of the explorer item whose Test has this name. The fully qualified type
        // avoids a clash with JUnit's Test annotation.
        return ReportUi.item(explorer, d -> d instanceof de.vw.exam.client.report.datamodel.Test
                && name.equals(((de.vw.exam.client.report.datamodel.Test) d).getName())).getData();
    }

    private static de.vw.exam.client.report.datamodel.Test testOf(
            de.vw.exam.client.utilities.hibernate.DbSession s, Report report, String name) {
        // The report is reloaded in the session so that saved state is read. The first test with
        // the name in any group is returned, and an AssertionError ends the test when there is
        // none.
        for (Grp grp : ((Report) s.reload(report)).getGrps()) {
            for (de.vw.exam.client.report.datamodel.Test test : grp.getTests()) {
                if (name.equals(test.getName())) {
                    return test;
                }
            }
        }
        throw new AssertionError("no test " + name);
    }

    private static List<String> history(Iterable<ValuationHistory> entries) {
        List<String> rows = new ArrayList<>();
        for (ValuationHistory entry : entries) {
            // An entry from ERROR to PASS by user report with comment "bench module replaced"
            // becomes "ERROR>PASS report bench module replaced".
            rows.add(entry.getOldvaluation() + ">" + entry.getNewvaluation() + " " + entry.getUsername() + " "
                    + entry.getValuationComment());
        }
        return rows;
    }

    private static Button finish(Composite wizard) {
        // Mnemonic ampersands are stripped, so "&Finish" also counts as the Finish button.
        return ManagerUi.widgets(wizard, Button.class).stream()
                .filter(b -> b.getText().replace("&", "").equals("Finish")).findFirst().get();
    }
}
