/*
 * Static factory for the shared dialogs; it holds no state and can't be instantiated.
 */
package de.vw.exam.client.common.ui;

import de.vw.exam.client.common.ui.dialog.ElementTreeSelectionDialog;
import de.vw.exam.client.rpc.api.ExamServerRepo;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Set;

import org.eclipse.swt.widgets.Shell;

/**
 * Creates the common dialogs.
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    /**
     * Creates a dialog to pick model elements of the modelling server.
     *
     * @param shell the parent shell
     * @param input the root of the tree, or null for the modelling server
     * @param shownKinds the kinds of elements shown and selectable
     * @param allowMultiple whether several elements can be picked
     * @param settingsId the name under which the dialog's bounds are kept, e.g. the caller's class
     *            name
     * @return the dialog, not yet opened
     */
    public static ElementTreeSelectionDialog createElementTreeSelectionDialog(Shell shell, Object input,
            Set<ElementKind> shownKinds, boolean allowMultiple, String settingsId) {
        ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(shell, shownKinds, settingsId);
        // A null input falls back to the server repository from ExamServerRepo.INSTANCE; when the
        // dialog opens and that input has exactly one top-level element, the tree starts below it
        // unless the caller turns that off.
        dialog.setInput(input != null ? input : ExamServerRepo.INSTANCE.get());
        // Multiple selection is set before the dialog opens; the caller opens it and reads the
        // result.
        dialog.setAllowMultiple(allowMultiple);
        return dialog;
    }
}
