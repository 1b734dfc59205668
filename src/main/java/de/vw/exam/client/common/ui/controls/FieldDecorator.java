/*
 * Static helper that attaches the workbench's shared required-field decoration to a control.
 */
package de.vw.exam.client.common.ui.controls;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * Marks input controls with the standard field decorations.
 */
public final class FieldDecorator {

    private FieldDecorator() {
    }

    /**
     * Shows the "required field" decoration at the top left of the control. The decoration is
     * disposed together with the control.
     *
     * @param control the control of a mandatory field
     */
    public static void decorateFieldAsRequired(Control control) {
        // Image and description come from the shared registry entry, so every required field looks
        // the same.
        FieldDecoration required = FieldDecorationRegistry.getDefault()
            .getFieldDecoration(FieldDecorationRegistry.DEC_REQUIRED);
        // Each call adds another decoration; it isn't kept or returned, so callers can't hide or
        // change it afterwards.
        ControlDecoration decoration = new ControlDecoration(control, SWT.TOP | SWT.LEFT);
        decoration.setImage(required.getImage());
        decoration.setDescriptionText(required.getDescription());
    }
}
