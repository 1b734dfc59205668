/*
 * File field editor fixed to save style, which also turns on the overwrite prompt in
 * FileFieldEditor.changePressed.
 */
package de.vw.exam.client.common.ui.controls;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * File field editor whose browse dialog chooses a file to write.
 */
public class SaveFileFieldEditor extends FileFieldEditor {

    /**
     * @param name the preference name
     * @param labelText the label text
     * @param parent the parent; its layout is set to a grid of three columns
     */
    public SaveFileFieldEditor(String name, String labelText, Composite parent) {
        super(name, labelText, parent, SWT.SAVE);
    }
}
