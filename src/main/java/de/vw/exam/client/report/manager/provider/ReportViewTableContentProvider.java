/*
 * Turns a Collection input into the element array of a JFace table, in the collection's iteration
 * order. Any other input, null included, gives an empty array, because instanceof is false for
 * null.
 */
package de.vw.exam.client.report.manager.provider;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the report view table: the report views of the input collection.
 */
public class ReportViewTableContentProvider implements IStructuredContentProvider {

    @Override
    public Object[] getElements(final Object inputElement) {
        if (inputElement instanceof Collection<?>) {
            return ((Collection<?>) inputElement).toArray();
        }
        return new Object[0];
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }
}
