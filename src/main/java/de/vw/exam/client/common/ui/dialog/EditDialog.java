/*
 * Template for OK/Cancel editing dialogs: launch sets the parent and opens modally,
 * createDialogArea builds the contents and then loads settings, okPressed saves them while the
 * widgets still exist, and only after the dialog has closed is returnObjectAfterClose asked for
 * the result. The initial size comes from the subclass, not from the contents.
 */
package de.vw.exam.client.common.ui.dialog;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of modal OK/Cancel dialogs that edit something and hand back an object when they are closed
 * with OK. Subclasses build the contents, load their settings into the widgets after building,
 * save them on OK and create the result object after the dialog has closed.
 */
public abstract class EditDialog extends TrayDialog {

    protected EditDialog() {
        // No parent yet; launch sets it just before opening.
        super((Shell) null);
    }

    /**
     * Opens the dialog and blocks until it is closed.
     *
     * @param parent the parent shell, or null for the active shell
     * @return the object from {@link #returnObjectAfterClose()} if closed with OK, otherwise null
     */
    public Object launch(Shell parent) {
        setParentShell(parent != null ? parent : Display.getDefault().getActiveShell());
        // open blocks until close; Cancel or closing the window returns null without calling
        // returnObjectAfterClose.
        if (open() != OK) {
            return null;
        }
        return returnObjectAfterClose();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        createDialogContents(area);
        // Loading comes after building, so the widgets exist when the settings are filled in.
        loadIndividualSettings();
        return area;
    }

    @Override
    protected void okPressed() {
        // Saving must come before super.okPressed, which closes the dialog and disposes its
        // widgets; returnObjectAfterClose runs later and can use only what was saved.
        saveIndividualSettings();
        super.okPressed();
    }

    @Override
    protected Point getInitialSize() {
        return new Point(getDefaultWidth(), getDefaultHeight());
    }

    /**
     * Builds the widgets of the dialog.
     *
     * @param dialogAreaComposite the dialog area, with a one-column grid layout
     */
    protected abstract void createDialogContents(Composite dialogAreaComposite);

    /** Fills the widgets from the stored settings; called once after they are built. */
    protected abstract void loadIndividualSettings();

    /** Stores the settings from the widgets; called on OK before the dialog closes. */
    protected abstract void saveIndividualSettings();

    /** Creates the dialog's result; called after the dialog was closed with OK. */
    protected abstract Object returnObjectAfterClose();

    /** @return the initial width of the dialog in pixels */
    protected abstract int getDefaultWidth();

    /** @return the initial height of the dialog in pixels */
    protected abstract int getDefaultHeight();
}
