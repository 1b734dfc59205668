/*
 * Drives two preference pages through the workbench UI and checks the stored values and their
 * effect on charts. Each test opens a one-page dialog with open, reaches field editors through
 * field or buttons through their labels, presses OK and then reads the plugin's preference store.
 * The dialog is kept in a field so restore can close it if a test fails before OK. restore also
 * resets every key the tests write, so the order of the tests does not matter.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.report.manager.measure.preferences.ChartPreferences;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The measure view colour and the signal colour preference pages. */
class ChartPreferencesTest {

    /**
     * Set by open and used by the helpers and by restore; a second open in a test replaces it.
     */
    private PreferenceDialog dialog;

    @AfterEach
    void restore() {
        // After OK the dialog is closed and its shell is null, so close is called only on a dialog
        // still showing, for example after a failed assertion.
        if (dialog != null && dialog.getShell() != null) {
            dialog.close();
        }
        // Editors are closed without saving, so a chart opened by one test does not carry its
        // colour into the next.
        ChartEditorTest.page().closeAllEditors(false);
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // All four keys the tests write go back to their defaults, which also drops colour and
        // signal rows saved through OK.
        for (String key : new String[] { "MeasureviewBackgroundColor", "PDFReportMeasureviewCursorColor",
                "SignalNamesPreference", "SignalColorsPreference" }) {
            store.setToDefault(key);
        }
        // The reloads run after the reset, so they read the defaults and not the values the last
        // test saved.
        ChartPreferences.reloadSignalTable();
        ChartPreferences.reloadColorTable();
    }

    /**
     * The page id is also the only entry in the filter array, so the dialog shows just that page.
     * The dialog opens without blocking so the test thread can keep driving it, and the dispatch
     * lets it lay out before widgets are looked up.
     */
    PreferenceDialog open(String pageId) {
        dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                pageId, new String[] { pageId }, null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        Workbench.dispatch(300);
        return dialog;
    }

    /**
     * Reads the private fields list of FieldEditorPreferencePage by reflection and returns the
     * first editor whose preference name matches the key. If nothing matches, the test fails with
     * an AssertionError that names the key.
     */
    @SuppressWarnings("unchecked")
    static FieldEditor field(Object page, String preference) throws Exception {
        Field fields = FieldEditorPreferencePage.class.getDeclaredField("fields");
        fields.setAccessible(true);
        for (FieldEditor editor : (List<FieldEditor>) fields.get(page)) {
            if (editor.getPreferenceName().equals(preference)) {
                return editor;
            }
        }
        throw new AssertionError("no field " + preference);
    }

    @Test
    void chartColourIsStoredAndAppliedToOpenChart() throws Exception {
        Report report = ChartEditorTest.driveReport(ResultUi.unique("report"));
        ChartEditor editor = ChartEditorTest.openChart(report, "Drive");
        // A new chart starts with a black background, so the later check proves the change came
        // from the preference.
        assertEquals(new RGB(0, 0, 0), editor.getChartComposite().getBackground().getRGB());
        open("preferencePage.report.measureview.nonRestricted");
        Object page = dialog.getSelectedPage();
        ((ColorFieldEditor) field(page, "MeasureviewBackgroundColor")).getColorSelector()
                .setColorValue(new RGB(10, 60, 110));
        // The text widget of a string field editor is private, so it is read by reflection in
        // order to type into it.
        Field textField = org.eclipse.jface.preference.StringFieldEditor.class.getDeclaredField("textField");
        textField.setAccessible(true);
        Text threshold = (Text) textField.get(field(page, "PDFReportMeasureviewCursorColor"));
        threshold.setText("seven");
        // setText alone fires no key event; the synthetic KeyUp makes the field editor validate
        // again, and that validation enables or disables OK.
        threshold.notifyListeners(org.eclipse.swt.SWT.KeyUp, new org.eclipse.swt.widgets.Event());
        Workbench.dispatch(100);
        assertFalse(okButton().isEnabled(), "the threshold must be a number");
        threshold.setText("7");
        threshold.notifyListeners(org.eclipse.swt.SWT.KeyUp, new org.eclipse.swt.widgets.Event());
        Workbench.dispatch(100);
        Workbench.screenshot("measureview-preferences");
        // The OK label may carry a mnemonic ampersand, which is removed before pressing the button
        // by its label.
        ManagerUi.press(dialog.getShell(), okButton().getText().replace("&", ""));
        Workbench.dispatch(300);

        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // The selector's RGB(10, 60, 110) is stored as the string 10,60,110, and the validated
        // text 7 reads back as the integer 7.
        assertEquals("10,60,110", store.getString("MeasureviewBackgroundColor"));
        assertEquals(7, store.getInt("PDFReportMeasureviewCursorColor"));
        assertEquals(new RGB(10, 60, 110), editor.getChartComposite().getBackground().getRGB(),
                "the open chart takes the new colour");
    }

    @Test
    void signalAddedToColourTableGetsItsColourInCharts() throws Exception {
        // The current time makes the label unique, so the new row cannot clash with rows from
        // earlier runs.
        String label = "sig" + System.currentTimeMillis();
        // The measure data has its rpm signal renamed to the label, so the report holds a signal
        // that matches the new table row.
        byte[] measure = new String(ResultUi.resource("/reports/chart-measuredata.xml"), StandardCharsets.UTF_8)
                .replace("label=\"rpm\"", "label=\"" + label + "\"").getBytes(StandardCharsets.UTF_8);
        Report report = ResultUi.importReport(ResultUi.unique("signals"), null,
                xml -> xml.replace("<resultData>", ChartEditorTest.MEASURE), Map.of("drive.xml", measure));

        open("preferencePage.report.signals.nonRestricted");
        Table table = ManagerUi.widgets(dialog.getShell(), Table.class).get(0);
        assertFalse(button("Remove").isEnabled(), "nothing selected yet");
        // The chooser handler is set up before Add... is pressed; it filters by the label, selects
        // the first match and confirms with OK.
        ManagerUi.onShell("Select Signalname", shell -> {
            ManagerUi.widgets(shell, Text.class).get(0).setText(label);
            Workbench.dispatch(500);
            Table list = ManagerUi.widgets(shell, Table.class).get(0);
            list.setSelection(0);
            // SWT setSelection notifies no listeners, so a Selection event is sent by hand for the
            // dialog to take the choice.
            list.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
            ManagerUi.press(shell, "OK");
        });
        ManagerUi.press(dialog.getShell(), "Add...");
        Workbench.dispatch(300);
        assertEquals(label, table.getItem(table.getItemCount() - 1).getText());
        Workbench.screenshot("signal-preferences");
        ManagerUi.press(dialog.getShell(), okButton().getText().replace("&", ""));
        Workbench.dispatch(300);

        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // One row is stored as the name followed by a semicolon, and its colour is yellow, stored
        // as 255,255,0;.
        assertEquals(label + ";", store.getString("SignalNamesPreference"));
        assertEquals("255,255,0;", store.getString("SignalColorsPreference"));
        ChartEditor editor = ChartEditorTest.openChart(report, "Drive");
        assertEquals(new RGB(255, 255, 0), editor.getInput().getSignalColorProvider().getSignalColor(label).getRGB(),
                "the table colour comes first");
        assertNotEquals(new RGB(255, 255, 0), editor.getInput().getSignalColorProvider().getSignalColor("speed").getRGB(),
                "other signals keep their palette colour");

        // removing the row again empties the table
        open("preferencePage.report.signals.nonRestricted");
        // The second dialog builds a new table, so the widget is looked up again.
        table = ManagerUi.widgets(dialog.getShell(), Table.class).get(0);
        table.setSelection(0);
        // This manual Selection event is what enables Remove.
        table.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
        assertTrue(button("Remove").isEnabled());
        ManagerUi.press(dialog.getShell(), "Remove");
        assertEquals(0, table.getItemCount());
        ManagerUi.press(dialog.getShell(), okButton().getText().replace("&", ""));
        Workbench.dispatch(300);
        // With no rows left, the names preference is stored as an empty string.
        assertEquals("", store.getString("SignalNamesPreference"));
    }

    /**
     * Compares labels with mnemonic ampersands removed; a missing button fails the test.
     */
    Button button(String label) {
        for (Button button : ManagerUi.widgets(dialog.getShell(), Button.class)) {
            if (button.getText().replace("&", "").equals(label)) {
                return button;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The dialog's OK button ("Apply and Close" in this platform). */
    Button okButton() {
        for (Button button : ManagerUi.widgets(dialog.getShell(), Button.class)) {
            String text = button.getText().replace("&", "");
            if (text.equals("OK") || text.equals("Apply and Close")) {
                return button;
            }
        }
        throw new AssertionError("no OK button");
    }
}
