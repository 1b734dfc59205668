/*
 * Lists, for the namespace set as viewer input, the metadata configurations that the editor input
 * reports as not assigned to it. The editor input is fixed at construction and only the namespace
 * changes. Setting another namespace as input therefore shows that namespace's candidates.
 */
package de.vw.exam.client.report.manager.editors.page.metadataconfiguration;

import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.manager.editors.MetadataConfigurationEditorInput;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the table of metadata configurations that are not yet assigned to the input
 * {@link MetadataNamespace}, read through the editor input.
 */
public class UnassociatedConfigurationsContentProvider implements IStructuredContentProvider {

    private final MetadataConfigurationEditorInput editorInput;

    /**
     * @param editorInput the editor input the configurations are read from
     */
    public UnassociatedConfigurationsContentProvider(final MetadataConfigurationEditorInput editorInput) {
        this.editorInput = editorInput;
    }

    @Override
    public Object[] getElements(final Object inputElement) {
        if (inputElement instanceof MetadataNamespace) {
            return editorInput.getUnassociatedMetdataConfigurations((MetadataNamespace) inputElement).toArray();
        }
        // Without a namespace as input, null included, the table is empty.
        return new Object[0];
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }
}
