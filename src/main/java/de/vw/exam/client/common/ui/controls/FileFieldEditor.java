/*
 * Replaces the browse dialog of JFace's file field editor: changePressed builds an SWT FileDialog
 * with the style given at construction, seeds it from the typed path and the patterns kept by
 * setFileExtensions, and returns the chosen path. Open style is the default; SaveFileFieldEditor
 * passes save style.
 */
package de.vw.exam.client.common.ui.controls;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

/**
 * File field editor (label, path text and browse button) whose browse dialog opens either to
 * choose an existing file ({@link SWT#OPEN}) or a file to write ({@link SWT#SAVE}). The dialog
 * starts in the folder of the path typed so far.
 */
public class FileFieldEditor extends org.eclipse.jface.preference.FileFieldEditor {

    private final int style;
    /**
     * Stays null until patterns are set; until then the dialog keeps its default filters.
     */
    private String[] extensions;

    /**
     * Creates an editor whose dialog chooses an existing file.
     *
     * @param name the preference name
     * @param labelText the label text
     * @param parent the parent; its layout is set to a grid of three columns
     */
    public FileFieldEditor(String name, String labelText, Composite parent) {
        this(name, labelText, parent, SWT.OPEN);
    }

    /**
     * @param name the preference name
     * @param labelText the label text
     * @param parent the parent; its layout is set to a grid of three columns
     * @param style {@link SWT#OPEN} or {@link SWT#SAVE}
     */
    public FileFieldEditor(String name, String labelText, Composite parent, int style) {
        super(name, labelText, parent);
        this.style = style;
    }

    /**
     * Sets the file name patterns offered by the dialog, e.g. "*.zip".
     */
    public void setFilterExtensions(String[] filterExtensions) {
        setFileExtensions(filterExtensions);
    }

    @Override
    public void setFileExtensions(String[] fileExtensions) {
        super.setFileExtensions(fileExtensions);
        // Kept here because changePressed builds its own dialog and applies the patterns itself.
        this.extensions = fileExtensions;
    }

    @Override
    protected String changePressed() {
        FileDialog dialog = new FileDialog(getShell(), style | SWT.SHEET);
        // E.g. a typed path dir/out.zip whose folder exists starts the dialog in dir with out.zip
        // proposed; a typed folder starts in that folder with no name; a path whose folder doesn't
        // exist sets no start folder but still proposes the name.
        String current = getTextControl().getText().trim();
        if (!current.isEmpty()) {
            File file = new File(current);
            File folder = file.isDirectory() ? file : file.getParentFile();
            if (folder != null && folder.isDirectory()) {
                dialog.setFilterPath(folder.getAbsolutePath());
            }
            if (!file.isDirectory()) {
                dialog.setFileName(file.getName());
            }
        }
        if (extensions != null) {
            dialog.setFilterExtensions(extensions);
        }
        // A save dialog asks before an existing file is chosen.
        dialog.setOverwrite((style & SWT.SAVE) != 0);
        String chosen = dialog.open();
        // Null when the dialog is cancelled; the surrounding field editor then keeps its current
        // text.
        return chosen == null ? null : chosen.trim();
    }
}
