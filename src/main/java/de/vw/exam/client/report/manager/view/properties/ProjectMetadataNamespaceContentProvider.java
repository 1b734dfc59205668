/*
 * Supplies a JFace list with the metadata namespaces of a Project input, as a fresh array in the
 * collection's order. Any other input, null included, yields an empty array, and no viewer state
 * is kept.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.datamodel.Project;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the scoping list: the metadata namespaces assigned to the input {@link Project}
 * (the collection must already be loaded).
 */
public class ProjectMetadataNamespaceContentProvider implements IStructuredContentProvider {

    @Override
    public Object[] getElements(final Object inputElement) {
        if (inputElement instanceof Project) {
            return ((Project) inputElement).getMetadataNamespaces().toArray();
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
