/*
 * Base for edit wizards that sets changed in performFinish, so the caller can ask valuesChanged
 * whether the item was altered.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import org.eclipse.jface.wizard.Wizard;

public abstract class AbstractEditWizard extends Wizard {
    protected boolean changed = false;

    public boolean valuesChanged() {
        return changed;
    }
}
