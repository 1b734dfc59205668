/*
 * Supplies a structured viewer with its rows: a ModelMessageModel input yields its items, and any
 * other input yields Empty.NO_OBJECT. It keeps no state of its own, so dispose and inputChanged
 * have nothing to release or reset.
 */
package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.manager.editors.page.modelmessage.ModelMessageModel;
import de.vw.exam.shared.common.constants.Empty;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The content provider for model messages.
 */
public class ModelMessageContentProvider implements IStructuredContentProvider {

    // -------------------------------------------------------------------------

    /**
     * Returns all elements of the model message list.
     */
    public Object[] getElements(final Object inputElement) {
        // A null or unrelated input fails this check and falls through to the constant below, so
        // the viewer never receives null from this method.
        if (inputElement instanceof ModelMessageModel) {
            final ModelMessageModel input = (ModelMessageModel) inputElement;

            return input.getItems();
        }

        return Empty.NO_OBJECT;
    }

    /**
     * Stub.
     */
    public void dispose() {
        // NOP
    }

    /**
     * Stub.
     */
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        // NOP
    }

    // -------------------------------------------------------------------------
}
