/*
 * Builds the general ReportManager settings page by hand rather than with field editors, so it
 * reads, restores and saves every value itself. createContents lays out a three-column grid of
 * labelled integer fields, checkboxes and directory pickers plus a Logfile group, then fills the
 * widgets from the store and sets their enablement. performDefaults refills the widgets from the
 * store's defaults, and performOk writes them back. The custom editor widgets are enabled only
 * while the Custom editor radio button is selected. Integer fields carry SWT.Verify listeners that
 * block non-digit input, and the explorer-instances field also blocks values outside 1 to 9.
 */
package de.vw.exam.client.report.manager.preferences;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */
public class ReportManagerPreferencePage
    extends PreferencePage
    implements IWorkbenchPreferencePage
{
    private IWorkbench workbench;

    private Text repHistCountText;

    private Text lastRepCount;

    private Button storeTabPosition;

    private Text repExplorerInstances;

    private Button searchViewDelete;

    private Text custRepDesignFolder;

    private Text custStyleSheetFolder;

    private Text maxLogFileSize;

    private Button useSystemEditor;

    private Button useCustomEditor;

    protected Text customEditor;

    private Text customEditorArgs;

    /**
     * Digit-only verify listener shared by every integer field without a range; it is created
     * lazily by the first call of the two-argument createIntegerControls.
     */
    private Listener verifyInteger;
    
    /**
     * Holds exactly the five controls of the custom editor rows (path label, path text, Browse
     * button, arguments label, arguments text), which updateEnablement switches on and off
     * together.
     */
    private List<Control> customEditorControls = new ArrayList<Control>(5);

    public ReportManagerPreferencePage()
    {
        super();
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("General settings for the ReportManager perspective.");
    }

    @Override
    public void init(IWorkbench workbench_)
    {
        workbench = workbench_;
    }

    @Override
    protected Control createContents(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NONE);
        // Three columns: directory rows use label, text and Browse button; integer rows let the
        // text span the last two columns; checkboxes span all three.
        container.setLayout(new GridLayout(3, false));
        container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        repHistCountText = createIntegerControls(container, "Size of recently opened report list:");

        lastRepCount = createIntegerControls(container, "Size of report list in &latest reports property page:");

        storeTabPosition = createBooleanControls(container, "Open new editors with the last selected page");
        
        repExplorerInstances = createIntegerControls(container, "Maximum instances  of report explorers (1-9):", 1, 9);

        custRepDesignFolder = createDirectoryControls(container, "Additional report design folder:");

        custStyleSheetFolder = createDirectoryControls(container, "Custom overview stylesheet folder:");

        searchViewDelete = createBooleanControls(container, "Enable DELETE operation in search view");

        createLogfileContents(container);

        // Must come after every widget has been created, because initValues writes into all of
        // them.
        initValues();

        // Runs after initValues, so the custom editor controls start enabled or disabled according
        // to the stored radio selection.
        updateEnablement();
        
        RCPTools.setExamHelp(workbench, getControl(), this);

        return null;
    }

    private void createLogfileContents(Composite container)
    {
        Group logfileGrp = new Group(container, SWT.SHADOW_ETCHED_IN);
        logfileGrp.setText("Logfile");
        logfileGrp.setLayout(new GridLayout(3, false));
        // The group spans all three columns of the container and has its own three-column grid.
        logfileGrp.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 3, 1));

        maxLogFileSize = createIntegerControls(logfileGrp, "Maximum logfile size for internal viewer [MB]:");

        createExternalEditorContents(logfileGrp);
    }

    private void createExternalEditorContents(Group logfileGrp)
    {
        Composite externalEditorComp = new Composite(logfileGrp, SWT.NONE);
        externalEditorComp.setLayout(new GridLayout());
        externalEditorComp.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 3, 1));
        Label label = new Label(externalEditorComp, SWT.NONE);
        label.setText("Open bigger logfiles with:");
        // Both radio buttons share externalEditorComp as parent, so SWT keeps exactly one of them
        // selected when the user clicks.
        useSystemEditor = createRadioButton(externalEditorComp, "Default editor");
        useCustomEditor = createRadioButton(externalEditorComp, "Custom editor:");
        createCustomEditorContents(externalEditorComp);
    }

    /**
     * Places the path label, path text and Browse button on one row and the arguments label and
     * text on the next, registering each control in customEditorControls.
     */
    private void createCustomEditorContents(Composite parent)
    {
        Composite customEditorComp = new Composite(parent, SWT.NONE);
        customEditorComp.setLayout(new GridLayout(3, false));
        customEditorComp.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 3, 1));

        // Path
        Label customEditorLabel = new Label(customEditorComp, SWT.NONE);
        customEditorLabel.setText("Path: ");
        customEditorLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        customEditorControls.add(customEditorLabel);

        customEditor = new Text(customEditorComp, SWT.BORDER);
        customEditor.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
        customEditorControls.add(customEditor);

        Button button = new Button(customEditorComp, SWT.PUSH);
        button.setText("Browse...");
        button.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Opens a file chooser that starts at the current path and filters for batch,
                // command and executable files. A cancelled dialog returns null and a blank result
                // is ignored, so the path text changes only on a real choice, trimmed.
                FileDialog fileDialog = new FileDialog(customEditorComp.getShell());
                fileDialog.setFilterExtensions(new String[] { "*.bat;*.cmd;*.com;*.exe;" });
                fileDialog.setFilterPath(customEditor.getText());
                String file = fileDialog.open();
                if (file != null)
                {
                    file = file.trim();
                    if (file.length() > 0)
                    {
                        customEditor.setText(file);
                    }
                }
            }
        });
        customEditorControls.add(button);
        
        // Arguments
        Label argLabel = new Label(customEditorComp, SWT.NONE);
        argLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        argLabel.setText("Arguments: ");
        customEditorControls.add(argLabel);

        customEditorArgs = new Text(customEditorComp, SWT.BORDER);
        // The arguments text spans two columns so that it lines up with the path text and Browse
        // button above.
        customEditorArgs.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));
        customEditorControls.add(customEditorArgs);
    }

    /**
     * Each radio button refreshes enablement when selected. SWT also sends a selection event to
     * the radio button being deselected, so a click on either one keeps the custom controls in
     * step.
     */
    private Button createRadioButton(Composite biggerLogfileComp, String buttonText)
    {
        Button button = new Button(biggerLogfileComp, SWT.RADIO);
        button.setText(buttonText);
        button.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                updateEnablement();
            }
        });
        return button;
    }

    /**
     * Fills one three-column row with a label, a growing text field and a Browse button, and
     * returns the text field. The directory dialog starts at the current text and writes back only
     * a non-blank choice, trimmed.
     */
    private static Text createDirectoryControls(final Composite parent, String labelText)
    {
        Label label = new Label(parent, SWT.NONE);
        label.setText(labelText);

        final Text text = new Text(parent, SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

        Button button = new Button(parent, SWT.PUSH);
        button.setText("Browse...");
        button.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                DirectoryDialog directoryDialog = new DirectoryDialog(parent.getShell());
                directoryDialog.setFilterPath(text.getText());
                String dir = directoryDialog.open();
                if (dir != null)
                {
                    dir = dir.trim();
                    if (dir.length() > 0)
                    {
                        text.setText(dir);
                    }
                }
            }
        });
        return text;
    }

    /**
     * Adds a label and a text that spans the other two columns. Every text made here reuses the
     * single digit-only listener.
     */
    private Text createIntegerControls(Composite container, String labelText)
    {
        Label label = new Label(container, SWT.NONE);
        label.setText(labelText);

        Text text = new Text(container, SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));
        if (verifyInteger == null)
        {
            verifyInteger = createVerifyInteger();
        }
        text.addListener(SWT.Verify, verifyInteger);

        return text;
    }
    
    /**
     * Same row layout as the other overload, but each field gets its own listener bound to min and
     * max.
     */
    private static Text createIntegerControls(Composite container, String labelText, int min, int max)
    {
        Label label = new Label(container, SWT.NONE);
        label.setText(labelText);

        Text text = new Text(container, SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));
        text.addListener(SWT.Verify,createVerifyInteger(min, max));

        return text;
    }

    private static Listener createVerifyInteger(final int min, final int max)
    {
        return new Listener()
        {
            @Override
            public void handleEvent(Event e)
            {
                // e.text holds only the text being typed or pasted, not the field's resulting
                // content.
                String string = e.text;
                char[] chars = new char[string.length()];
                string.getChars(0, chars.length, chars, 0);
                // Any non-digit, including a minus sign, cancels the whole insertion.
                for (int i = 0; i < chars.length; i++)
                {
                    if (!('0' <= chars[i] && chars[i] <= '9'))
                    {
                        e.doit = false;
                        return;
                    }
                }
                // Deletions arrive with empty text and are always allowed, so the field can be
                // emptied or shortened below min.
                if (chars.length == 0)
                {
                    return;
                }
                String currentText = ((Text) e.widget).getText();
                int value = 0;
                // If the insertion replaces the whole current text, or the field is empty (start
                // and end both 0), the new digits alone are the candidate. Otherwise they are
                // appended to the current text, wherever the caret is. For example, text "1" plus
                // typed "0" gives 10, which is above 9 and refused; selecting "1" and typing "7"
                // gives 7.
                if (e.start == 0 && e.end == currentText.length())
                {
                    value = Integer.parseInt(string);
                }
                else
                {
                    // A digit string beyond the int range makes parseInt throw
                    // NumberFormatException.
                    value = Integer.parseInt(currentText + string);
                }

                // Setting doit to false drops the insertion and leaves the text as it was.
                if (value < min || value > max)
                {
                    e.doit = false;
                }
            }
        };
    }
    
    /**
     * Accepts every deletion and any insertion made only of digits. There is no range check, so 0
     * or very long numbers pass.
     */
    private static Listener createVerifyInteger()
    {
        return new Listener()
        {
            @Override
            public void handleEvent(Event e)
            {
                String string = e.text;
                char[] chars = new char[string.length()];
                string.getChars(0, chars.length, chars, 0);
                for (int i = 0; i < chars.length; i++)
                {
                    if (!('0' <= chars[i] && chars[i] <= '9'))
                    {
                        e.doit = false;
                        return;
                    }
                }
            }
        };
    }

    /**
     * The checkbox uses the container's font and spans all three columns.
     */
    private static Button createBooleanControls(Composite container, String text)
    {
        Button checkBox = new Button(container, SWT.CHECK | SWT.LEFT);
        checkBox.setFont(container.getFont());
        checkBox.setText(text);
        checkBox.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 3, 1));
        return checkBox;
    }

    /**
     * Also called from both radio listeners and from performDefaults, so enablement always follows
     * the Custom editor selection.
     */
    protected void updateEnablement()
    {
        boolean selection = useCustomEditor.getSelection();
        for (Control control : customEditorControls)
        {
            control.setEnabled(selection);
        }
    }

    /**
     * Initialize fields with values from the preference store.
     */
    private void initValues()
    {
        // Integer preferences are read as strings, so the fields show exactly what is stored. With
        // no saved values, the two radio buttons start as Default editor selected and Custom
        // editor not, and the path is empty.
        IPreferenceStore store = getPreferenceStore();

        repHistCountText.setText(store.getString("ReportHistoryCountPreference"));
        lastRepCount.setText(store.getString("LatestReportCountPreference"));
        storeTabPosition.setSelection(store.getBoolean("StoreTabPositionPreference"));
        repExplorerInstances.setText(store.getString("ReportExplorerInstances"));
        custRepDesignFolder.setText(store.getString("CustomReportDesignFolder"));
        custStyleSheetFolder.setText(store.getString("CustomStylesheetFolder"));
        searchViewDelete.setSelection(store.getBoolean("SearchViewDeleteEnabledPreference"));
        maxLogFileSize.setText(store.getString("MaxLogfileSize"));
        useSystemEditor.setSelection(store.getBoolean("ReportLogfileUseSystemEditor"));
        useCustomEditor.setSelection(store.getBoolean("ReportLogfileUseCustomEditor"));
        customEditor.setText(store.getString("ReportLogfileCustomEditorPath"));
        customEditorArgs.setText(store.getString("ReportLogfileCustomEditorArgs"));
    }

    @Override
    protected void performDefaults()
    {
        // Only the widgets change here; the store keeps its values until performOk.
        IPreferenceStore store = getPreferenceStore();

        repHistCountText.setText(store.getDefaultString("ReportHistoryCountPreference"));
        lastRepCount.setText(store.getDefaultString("LatestReportCountPreference"));
        storeTabPosition.setSelection(store.getDefaultBoolean("StoreTabPositionPreference"));
        repExplorerInstances.setText(store.getDefaultString("ReportExplorerInstances"));
        custRepDesignFolder.setText(store.getDefaultString("CustomReportDesignFolder"));
        custStyleSheetFolder.setText(store.getDefaultString("CustomStylesheetFolder"));
        searchViewDelete.setSelection(store.getDefaultBoolean("SearchViewDeleteEnabledPreference"));
        maxLogFileSize.setText(store.getDefaultString("MaxLogfileSize"));
        useSystemEditor.setSelection(store.getDefaultBoolean("ReportLogfileUseSystemEditor"));
        // ReportLogfileUseCustomEditor has no registered default, so this reads false and Custom
        // editor ends up unselected.
        useCustomEditor.setSelection(store.getDefaultBoolean("ReportLogfileUseCustomEditor"));
        customEditor.setText(store.getDefaultString("ReportLogfileCustomEditorPath"));
        customEditorArgs.setText(store.getDefaultString("ReportLogfileCustomEditorArgs"));

        // Needed because setSelection does not fire selection events, so the radio listeners do
        // not run on their own.
        updateEnablement();

        super.performDefaults();
    }

    @Override
    public boolean performOk()
    {
        IPreferenceStore store = getPreferenceStore();

        // Text contents are saved as strings, even for integer keys, and an empty field saves an
        // empty string.
        store.setValue("ReportHistoryCountPreference", repHistCountText.getText());
        store.setValue("LatestReportCountPreference", lastRepCount.getText());
        store.setValue("StoreTabPositionPreference", storeTabPosition.getSelection());
        store.setValue("ReportExplorerInstances", repExplorerInstances.getText());
        store.setValue("CustomReportDesignFolder", custRepDesignFolder.getText());
        store.setValue("CustomStylesheetFolder", custStyleSheetFolder.getText());
        store.setValue("SearchViewDeleteEnabledPreference", searchViewDelete.getSelection());
        store.setValue("MaxLogfileSize", maxLogFileSize.getText());
        store.setValue("ReportLogfileUseSystemEditor", useSystemEditor.getSelection());
        store.setValue("ReportLogfileUseCustomEditor", useCustomEditor.getSelection());
        store.setValue("ReportLogfileCustomEditorPath", customEditor.getText());
        
        // Makes sure the placeholder is present: if the arguments lack [logfilename], a space and
        // the token are appended. For example, "-n" becomes "-n [logfilename]", an empty field
        // becomes " [logfilename]", and "[logfilename] -r" stays as it is.
        StringBuilder sb = new StringBuilder(customEditorArgs.getText());
        if(sb.indexOf("[logfilename]") == -1)
        {
            sb.append(" ");
            sb.append("[logfilename]");
        }

        store.setValue("ReportLogfileCustomEditorArgs", sb.toString());

        return super.performOk();
    }
}
