/*
 * Provides the shared parts of the export wizard pages: a destination directory combo with a
 * remembered history, directory checks and creation, page completion and help.
 * WizardDataTransferPage drives the flow. Its updatePageCompletion runs the validate methods,
 * restoreWidgetValues fills the combo from the dialog settings, and internalSaveWidgetValues
 * writes the history back. queryOverwrite can be called from a background thread and asks the user
 * on the display thread.
 */
package de.vw.exam.client.report.manager.export;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardDataTransferPage;

/**
 * Base of the export wizard pages: a destination directory (with history), the options group of
 * {@link WizardDataTransferPage}, the help id of the wizard, and the overwrite question the export
 * jobs ask (also after the wizard has closed).
 */
public abstract class AbstractExportWizardPage extends WizardDataTransferPage {

    /**
     * Key of the destination history in the wizard's dialog settings; restore and save must use
     * the same key.
     */
    private static final String STORE_DESTINATION_NAMES_ID = "AbstractExportWizardPage.STORE_DESTINATION_NAMES_ID";

    /** The destination directory field. */
    protected Combo destinationNameField;

    /**
     * Null until setHelp is called, and while it is null performHelp does nothing.
     */
    private String help;

    /**
     * @param pageName name of the page
     */
    protected AbstractExportWizardPage(final String pageName) {
        super(pageName);
    }

    /**
     * @param help the help id of the page
     */
    public void setHelp(final String help) {
        this.help = help;
    }

    /**
     * @return the help id of the page
     */
    public String getHelp() {
        return help;
    }

    @Override
    public void performHelp() {
        if (help != null) {
            PlatformUI.getWorkbench().getHelpSystem().displayHelp(help);
        }
    }

    /**
     * Creates the row "To directory:" with the destination field and a Browse button.
     */
    protected void createDestinationGroup(final Composite parent) {
        final Composite group = new Composite(parent, SWT.NONE);
        // Three columns: the caption, the combo taking the free width, and the Browse button.
        group.setLayout(new GridLayout(3, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        group.setFont(parent.getFont());

        final Label label = new Label(group, SWT.NONE);
        label.setText("To directory:");
        label.setFont(parent.getFont());

        destinationNameField = new Combo(group, SWT.SINGLE | SWT.BORDER);
        final GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        destinationNameField.setLayoutData(data);
        destinationNameField.setFont(parent.getFont());
        // Every keystroke re-runs the validation, so clearing the field makes the page incomplete
        // at once.
        destinationNameField.addModifyListener(e -> updatePageCompletion());

        final Button browse = new Button(group, SWT.PUSH);
        browse.setText("Browse...");
        browse.setFont(parent.getFont());
        browse.addListener(SWT.Selection, event -> {
            final DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SAVE | SWT.SHEET);
            dialog.setText("Select a directory to export to.");
            // The dialog opens at the directory currently entered. A cancelled dialog returns null
            // and leaves the field as it was.
            dialog.setFilterPath(getDestinationValue());
            final String selected = dialog.open();
            if (selected != null) {
                destinationNameField.setText(selected);
            }
        });
    }

    /**
     * Any event the page listens to re-checks the completion.
     */
    @Override
    public void handleEvent(final Event event) {
        updatePageCompletion();
    }

    /**
     * @return the destination directory entered (trimmed)
     */
    public String getDestinationValue() {
        // Returns null before createDestinationGroup has built the combo. Otherwise surrounding
        // spaces are dropped, so "  " counts as empty.
        return destinationNameField == null ? null : destinationNameField.getText().trim();
    }

    /**
     * An empty destination makes the page incomplete.
     */
    @Override
    protected boolean validateDestinationGroup() {
        // Both null and blank count as missing, because getDestinationValue trims.
        if (getDestinationValue() == null || getDestinationValue().isEmpty()) {
            setErrorMessage("Please select destination directory for the export.");
            return false;
        }
        return true;
    }

    /**
     * Makes sure the target directory exists: a missing one is created after asking the user, a
     * file of that name is refused.
     *
     * @return true if the directory exists (now)
     */
    protected boolean ensureTargetIsValid(final File targetDirectory) {
        if (targetDirectory.exists() && !targetDirectory.isDirectory()) {
            displayErrorDialog("Target directory already exists as a file.");
            // Focus returns to the combo so the path can be corrected.
            destinationNameField.setFocus();
            return false;
        }
        if (!targetDirectory.exists()) {
            if (!queryYesNoQuestion("Target directory does not exist. Would you like to create it?")) {
                return false;
            }
            // mkdirs also creates missing parents, so a/b/c is made even when only a exists.
            // Declining the question returns false without an error dialog.
            if (!targetDirectory.mkdirs()) {
                displayErrorDialog("Target directory could not be created.");
                destinationNameField.setFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the dirty editors (asking the user), so the export reads the saved state.
     */
    protected boolean saveAllEditors() {
        // With true the user is asked before dirty editors are saved, and false comes back when
        // the user cancels.
        return PlatformUI.getWorkbench().saveAllEditors(true);
    }

    /**
     * Restores the history of destination directories; the latest one is preset.
     */
    @Override
    protected void restoreWidgetValues() {
        final IDialogSettings settings = getDialogSettings();
        if (settings != null && destinationNameField != null) {
            final String[] names = settings.getArray(STORE_DESTINATION_NAMES_ID);
            // A missing or empty history leaves the combo as it was. Otherwise the first entry,
            // the most recently saved one, is preset.
            if (names != null && names.length > 0) {
                destinationNameField.setItems(names);
                destinationNameField.setText(names[0]);
            }
        }
    }

    /**
     * Puts the current destination at the front of the stored history.
     */
    protected void internalSaveWidgetValues() {
        final IDialogSettings settings = getDialogSettings();
        if (settings != null && destinationNameField != null) {
            String[] names = settings.getArray(STORE_DESTINATION_NAMES_ID);
            if (names == null) {
                // The first save starts from an empty history.
                names = new String[0];
            }
            // addToHistory places the current destination first, so the next restoreWidgetValues
            // presets it.
            settings.put(STORE_DESTINATION_NAMES_ID, addToHistory(names, getDestinationValue()));
        }
    }

    @Override
    protected boolean allowNewContainerName() {
        return true;
    }

    /**
     * Asks whether an existing file may be overwritten. Export jobs call this from their own
     * thread after the wizard has closed, so the question is asked in the UI thread on the
     * workbench window.
     *
     * @return one of the {@link org.eclipse.ui.dialogs.IOverwriteQuery} answers
     */
    @Override
    public String queryOverwrite(final String pathString) {
        final String[] answers = { YES, ALL, NO, NO_ALL, CANCEL };
        // A one-element array carries the answer out of the lambda; -1 stays if no button index is
        // stored.
        final int[] result = { -1 };
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // syncExec runs the dialog on the display thread and blocks the calling job until it
        // returns, so the answer is ready below.
        display.syncExec(() -> {
            final Shell shell = display.getActiveShell();
            // The button order matches the answers array, so the second button maps to ALL.
            final MessageDialog dialog = new MessageDialog(shell, "Question", null,
                    "'" + pathString + "' already exists. Would you like to overwrite it?", MessageDialog.QUESTION,
                    new String[] { IDialogConstants.YES_LABEL, IDialogConstants.YES_TO_ALL_LABEL,
                            IDialogConstants.NO_LABEL, IDialogConstants.NO_TO_ALL_LABEL,
                            IDialogConstants.CANCEL_LABEL }, 0);
            result[0] = dialog.open();
        });
        // An index outside the buttons, such as the initial -1, is taken as CANCEL.
        return result[0] < 0 || result[0] >= answers.length ? CANCEL : answers[result[0]];
    }
}
