/*
 * Adds, edits and deletes statistic data items on the StatisticData page of the report editor
 * through its wizards, then saves and reads the items back. Wizard handlers are registered before
 * the page button that opens the wizard is pressed. They fill the text fields by their position,
 * with the label first and the value second. Rows are chosen by the position of their label in the
 * first column.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.manager.editors.ReportEditor;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.page.StatisticDataPage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** New, edit and delete statistic data items on the report editor's StatisticData page, saved with the editor. */
class StatisticDataPageTest {

    @AfterEach
    void closeEditors() {
        ManagerUi.page().closeAllEditors(false);
    }

    @Test
    void newEditAndDeleteAreSavedWithTheEditor() throws Exception {
        Report report = Workbench.importReport(ResultUi.unique("statistics"));
        ReportEditor editor = (ReportEditor) ReportUi.openEditor(new ReportEditorInput(report),
                "editor.report.nonRestricted");
        Composite page = (Composite) ReportUi.page(editor, "StatisticData", StatisticDataPage.class).getPartControl();
        Table table = ManagerUi.widgets(page, Table.class).get(0);
        // The imported report starts with these three items in this order.
        assertEquals(List.of("complete test-time:", "passed:", "error:"), ReportUi.texts(table, 0));

        // The flag starts true, so the assertion passes only if the handler ran and saw Finish
        // disabled; if the wizard never opens, the test fails.
        AtomicBoolean finishWithoutLabel = new AtomicBoolean(true);
        ManagerUi.onShell("Create Statistic Data Item", wizard -> {
            // Finish is read before any field is filled, so it reflects a wizard with an empty
            // label.
            finishWithoutLabel.set(finish(wizard).isEnabled());
            List<Text> fields = ManagerUi.widgets(wizard, Text.class);
            fields.get(0).setText("failed:");
            fields.get(1).setText("7");
            ManagerUi.press(wizard, "Finish");
        });
        ManagerUi.press(page, "Add...");
        Workbench.dispatch(300);
        assertFalse(finishWithoutLabel.get(), "no item without label");
        assertTrue(ReportUi.texts(table, 0).contains("failed:"), ReportUi.texts(table, 0).toString());

        // The row is chosen by the index of its label; indexOf gives -1 if the label is missing.
        ReportUi.click(table, ReportUi.texts(table, 0).indexOf("passed:"));
        ManagerUi.onShell("Edit Statistic Data Item", wizard -> {
            ManagerUi.widgets(wizard, Text.class).get(1).setText("3");
            ManagerUi.press(wizard, "Finish");
        });
        ManagerUi.press(page, "Edit...");
        Workbench.dispatch(300);

        ReportUi.click(table, ReportUi.texts(table, 0).indexOf("error:"));
        // Delete removes the selected row, the error item.
        ManagerUi.press(page, "Delete");
        Workbench.dispatch(300);
        assertTrue(editor.isDirty());
        Workbench.screenshot("statistic-data");

        // Saved with a null progress monitor.
        editor.doSave(null);
        List<String> saved = ResultUi.read(s -> {
            List<String> items = new ArrayList<>();
            for (Statisticdataitem item : ((Report) s.reload(report)).getStatisticdataitems()) {
                items.add(item.getLabel() + "=" + item.getValue());
            }
            return items;
        });
        // passed has value 3 after the edit, failed is appended last, error is gone and the first
        // item is unchanged.
        assertEquals(List.of("complete test-time:=00:00:03:10", "passed:=3", "failed:=7"), saved);
    }

    private static Button finish(Composite wizard) {
        // The ampersand of a mnemonic is removed before the text is compared; get() throws
        // NoSuchElementException when there is no Finish button.
        return ManagerUi.widgets(wizard, Button.class).stream()
                .filter(b -> b.getText().replace("&", "").equals("Finish")).findFirst().get();
    }
}
