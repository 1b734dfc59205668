/*
 * Checks the Model Messages page in both the report editor and the test-case editor. On the report
 * page the messages can be filtered by choosing a Filter-by value, checking values in a criteria
 * table and pressing Apply. The test-case page lists only messages inside the test's time span,
 * widened by a delay preference that the test changes through the real preference page. The
 * after-each hook closes all editors and resets that preference, so every test opens fresh editors
 * with the default delay.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.editors.ReportEditor;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.TestCaseEditorInput;
import de.vw.exam.client.report.manager.editors.page.modelmessage.ModelMessagePage;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.preferences.ModelmessagesPreferencePage;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The model messages of a report (filterable) and of a test case (within its time, widened by the delay). */
class ModelMessagePageTest {

    @AfterEach
    void restore() {
        // false closes the editors without asking to save them.
        ManagerUi.page().closeAllEditors(false);
        Activator.getDefault().getPreferenceStore().setToDefault("ModelmessageTimeDelayPreference");
    }

    @Test
    void reportPageListsTheMessagesAndFiltersByValuation() throws Exception {
        // The identity lambda and empty map import the report file as it is.
        Report report = ResultUi.importReport(ResultUi.unique("messages"), null, xml -> xml, Map.of());
        ReportEditor editor = (ReportEditor) ReportUi.openEditor(new ReportEditorInput(report),
                "editor.report.nonRestricted");
        Composite page = (Composite) ReportUi.page(editor, "Model Messages", ModelMessagePage.class).getPartControl();
        Table messages = messages(page);
        // The report has exactly one message: its column 0 reads "Model check" and its column 1
        // holds the message text.
        assertEquals(List.of("Model check"), ReportUi.texts(messages, 0));
        assertEquals("Model version 4.2 loaded.", messages.getItem(0).getText(1));
        Workbench.screenshot("model-messages");

        // The first Combo on the page is the Filter-by selector.
        Combo filterBy = ManagerUi.widgets(page, Combo.class).get(0);
        try {
            // The option is found by its label, so the test does not depend on the order of the
            // items.
            filterBy.select(List.of(filterBy.getItems()).indexOf("Valuation"));
            // Combo.select sends no Selection event itself, so the listeners are notified by hand
            // to rebuild the criteria table.
            filterBy.notifyListeners(SWT.Selection, new Event());
            // The criteria table is whichever table on the page is not the messages table.
            Table criteria = ManagerUi.widgets(page, Table.class).stream().filter(t -> t != messages).findFirst().get();
            for (TableItem item : criteria.getItems()) {
                // Every value except INFO stays checked, and since the one message is INFO,
                // applying the filter should empty the list.
                item.setChecked(!item.getText().equals("INFO"));
            }
            ManagerUi.press(page, "Apply");
            assertEquals(0, messages.getItemCount(), "the INFO message is filtered out");
            for (TableItem item : criteria.getItems()) {
                item.setChecked(true);
            }
            ManagerUi.press(page, "Apply");
            assertEquals(1, messages.getItemCount());
        } finally {
            // Resetting to the first option and applying it again in finally keeps a filter from
            // staying active if an assertion above fails.
            filterBy.select(0);
            filterBy.notifyListeners(SWT.Selection, new Event());
            ManagerUi.press(page, "Apply");
        }
    }

    @Test
    void testCasePageShowsMessagesWithinTheTestTimeWidenedByThePreferredDelay() throws Exception {
        Report report = ResultUi.importReport(ResultUi.unique("messages-test"), null, xml -> xml, Map.of());
        // the message is 30 s before OpenWindow starts; the default delay is 100 ms
        assertEquals(0, testCaseMessages(report).getItemCount());

        // A temporary child shell hosts the preference page, so its controls can be created and
        // driven outside the preferences dialog.
        Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
        shell.setLayout(new FillLayout());
        ModelmessagesPreferencePage preferences = new ModelmessagesPreferencePage();
        preferences.init(PlatformUI.getWorkbench());
        preferences.createControl(shell);
        // The first Text field holds the delay in milliseconds; 30000 ms matches the 30 s gap
        // between the message and the test start.
        ManagerUi.widgets(shell, Text.class).get(0).setText("30000");
        preferences.performOk();
        shell.dispose();
        assertEquals(30000, Activator.getDefault().getPreferenceStore().getInt("ModelmessageTimeDelayPreference"));

        // Closing the editors makes testCaseMessages open a new test-case editor, built after the
        // new delay was stored.
        ManagerUi.page().closeAllEditors(false);
        // With a 30000 ms widening, the message 30 s before OpenWindow now falls inside the window
        // and is listed.
        assertEquals(List.of("Model check"), ReportUi.texts(testCaseMessages(report), 0));
    }

    /**
     * Opens the test-case editor for the report's OpenWindow test and returns the messages table
     * of its Model Messages page.
     */
    private static Table testCaseMessages(Report report) throws Exception {
        FormEditor editor = (FormEditor) ReportUi.openEditor(
                new TestCaseEditorInput(ResultUi.test(report, "OpenWindow")), "editor.report.testCase.nonRestricted");
        return messages((Composite) ReportUi.page(editor, "Model Messages", ModelMessagePage.class).getPartControl());
    }

    /**
     * Finds the messages table by the "modelmessageViewer" value under the widget data key "name";
     * get() throws NoSuchElementException if no table carries it.
     */
    private static Table messages(Composite page) {
        return ManagerUi.widgets(page, Table.class).stream()
                .filter(t -> "modelmessageViewer".equals(t.getData("name"))).findFirst().get();
    }
}
