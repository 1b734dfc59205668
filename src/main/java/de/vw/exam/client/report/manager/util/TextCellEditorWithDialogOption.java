/*
 * Adds a ComboText popup to the JFace text cell editor. A key listener on the cell's text opens
 * the popup on Alt+Down, and focusLost is suppressed while the popup exists. When the popup closes
 * it calls disposeCombo, which drops the popup and runs the normal focus-lost handling that
 * applies the value.
 */
package de.vw.exam.client.report.manager.util;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Text cell editor whose value can also be edited in a larger multi-line popup ({@link ComboText})
 * below the cell, opened with Alt+Down. Closing the popup writes its text into the cell and
 * applies the value.
 */
public class TextCellEditorWithDialogOption extends TextCellEditor {

    /**
     * Non-null exactly while a popup is open. openPopup sets it, and disposeCombo clears it.
     */
    private ComboText combo;

    /**
     * @param parent the parent control (the table or tree of the viewer)
     * @param style the style of the text control
     */
    public TextCellEditorWithDialogOption(final Composite parent, final int style) {
        super(parent, style);
    }

    @Override
    protected Control createControl(final Composite parent) {
        final Control control = super.createControl(parent);
        control.addListener(SWT.KeyDown, event -> {
            if (event.keyCode == SWT.ARROW_DOWN && (event.stateMask & SWT.ALT) != 0) {
                // Cancelling the key event keeps the text control from also acting on Alt+Down.
                event.doit = false;
                openPopup();
            }
        });
        return control;
    }

    private void openPopup() {
        // Allows only one popup at a time, and none once the inherited text widget is missing or
        // disposed.
        if (combo != null || text == null || text.isDisposed()) {
            return;
        }
        final Text cellText = text;
        combo = new ComboText(cellText.getParent(), SWT.NONE, cellText);
        combo.setBounds(cellText.getBounds());
        combo.setVisible(false);
        combo.createPopup(cellText.getText(), this);
        combo.dropDown(true);
    }

    /**
     * While the popup is open the cell text loses the focus to it; that is no end of the edit.
     */
    @Override
    protected void focusLost() {
        if (combo == null) {
            super.focusLost();
        }
    }

    /**
     * Called by the popup when it is gone: removes it and applies the value written back into the
     * cell.
     */
    void disposeCombo() {
        if (combo != null) {
            if (!combo.isDisposed()) {
                combo.dispose();
            }
            combo = null;
            // Runs the superclass focus-lost handling that applies the cell value. A second
            // disposeCombo call finds combo null and does nothing, so the value is applied once
            // per popup.
            super.focusLost();
        }
    }
}
