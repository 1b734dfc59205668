/*
 * Tests the general Report Manager preference page by opening the workbench preference dialog on
 * it without blocking. The page's Text fields are addressed by their index in widget order. The
 * tests press OK and then read the plugin's preference store. After each test, the dialog is
 * closed if still open and every key in KEYS is reset to its default, so values entered here do
 * not reach other tests.
 */
package de.vw.exam.client.report.manager.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.preferences.ReportManagerPreferencePage;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The general Report Manager preference page and the defaults of PreferenceInitializer. */
class PreferencePageTest {

    /**
     * Every key a test can change must be listed, or its value survives into later tests.
     */
    private static final String[] KEYS = { "ReportHistoryCountPreference", "LatestReportCountPreference",
            "StoreTabPositionPreference", "ReportExplorerInstances", "CustomReportDesignFolder", "CustomStylesheetFolder",
            "SearchViewDeleteEnabledPreference", "MaxLogfileSize", "ReportLogfileUseSystemEditor",
            "ReportLogfileUseCustomEditor", "ReportLogfileCustomEditorPath", "ReportLogfileCustomEditorArgs" };

    /**
     * Kept as a field so the cleanup can close a dialog that a failing test left open.
     */
    private PreferenceDialog dialog;

    @AfterEach
    void restoreDefaults() {
        // The shell is null if the dialog never opened and disposed once OK has closed it.
        if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed()) {
            dialog.close();
        }
        for (String key : KEYS) {
            store().setToDefault(key);
        }
    }

    @Test
    void pageShowsTheDefaultsAndStoresTheEnteredValues() {
        List<Text> texts = open();
        // history size, latest reports, explorer instances, design folder, stylesheet folder, logfile size,
        // custom editor path and arguments
        assertEquals("10", texts.get(0).getText());
        assertEquals("10", texts.get(1).getText());
        assertEquals("2", texts.get(2).getText());
        // The design folder is empty by default; index 5 is the logfile size and index 7 the
        // custom editor arguments.
        assertEquals("", texts.get(3).getText());
        assertEquals("5", texts.get(5).getText());
        assertEquals("[logfilename]", texts.get(7).getText());
        // The custom editor fields stay disabled until the "Custom editor:" choice is selected.
        assertFalse(texts.get(6).isEnabled(), "the custom editor is off by default");

        texts.get(0).setText("7");
        texts.get(2).setText("4");
        texts.get(4).setText("/tmp/styles");
        Button custom = ManagerUi.widgets(page(), Button.class).stream()
                .filter(b -> b.getText().equals("Custom editor:")).findFirst().get();
        // setSelection neither clears the sibling radio button nor fires an event. So Default is
        // cleared by hand, Custom is set, and a Selection event lets the page enable the editor
        // fields.
        ManagerUi.widgets(page(), Button.class).stream().filter(b -> b.getText().equals("Default editor")).findFirst()
                .get().setSelection(false);
        custom.setSelection(true);
        custom.notifyListeners(SWT.Selection, new Event());
        assertTrue(texts.get(6).isEnabled());
        texts.get(6).setText("/usr/bin/less");
        texts.get(7).setText("-N");
        Workbench.screenshot("preference-page");
        pressOk();

        assertEquals(7, store().getInt("ReportHistoryCountPreference"));
        assertEquals(4, store().getInt("ReportExplorerInstances"));
        assertEquals("/tmp/styles", store().getString("CustomStylesheetFolder"));
        assertTrue(store().getBoolean("ReportLogfileUseCustomEditor"));
        assertFalse(store().getBoolean("ReportLogfileUseSystemEditor"));
        assertEquals("/usr/bin/less", store().getString("ReportLogfileCustomEditorPath"));
        assertEquals("-N [logfilename]", store().getString("ReportLogfileCustomEditorArgs"),
                "the file name placeholder is appended");
    }

    @Test
    void fieldsRefuseOutOfRangeAndNonNumericInput() {
        List<Text> texts = open();
        // The explorer-count field rejects an edit by keeping its previous text. Going by these
        // checks, it accepts 1 to 9: "12" and "0" leave "2", while "9" is taken.
        texts.get(2).setText("12");
        assertEquals("2", texts.get(2).getText(), "at most 9 explorers");
        texts.get(2).setText("0");
        assertEquals("2", texts.get(2).getText(), "at least 1 explorer");
        texts.get(2).setText("9");
        assertEquals("9", texts.get(2).getText());
        // A value with a non-digit is refused entirely, so "1x" leaves "10".
        texts.get(0).setText("1x");
        assertEquals("10", texts.get(0).getText(), "digits only");
        // Restore Defaults brings the field from 9 back to 2 on the page, and OK then stores 2.
        ManagerUi.press((Composite) dialog.getShell(), "Restore Defaults");
        assertEquals("2", texts.get(2).getText());
        pressOk();
        assertEquals(2, store().getInt("ReportExplorerInstances"));
    }

    private List<Text> open() {
        // The page is opened by its id, with no display filter and no page data.
        dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getShell(), "preferencePage.report.manager.nonRestricted", null, null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        // Lets the dialog create and lay out the page before its widgets are collected.
        Workbench.dispatch(200);
        assertTrue(dialog.getSelectedPage() instanceof ReportManagerPreferencePage);
        return ManagerUi.widgets(page(), Text.class);
    }

    private Composite page() {
        return (Composite) ((ReportManagerPreferencePage) dialog.getSelectedPage()).getControl();
    }

    private void pressOk() {
        for (Button button : ManagerUi.widgets(dialog.getShell(), Button.class)) {
            // The OK button is the one whose data holds OK_ID. getData returns an Object, so the
            // boxed value is compared with equals.
            if (Integer.valueOf(IDialogConstants.OK_ID).equals(button.getData())) {
                button.notifyListeners(SWT.Selection, new Event());
                Workbench.dispatch(200);
                return;
            }
        }
        // Reached only when no button carries OK_ID.
        throw new AssertionError("no OK button");
    }

    private static IPreferenceStore store() {
        return Activator.getDefault().getPreferenceStore();
    }
}
