/*
 * Supplies the rows of a table viewer whose input is the metadata configuration editor input, one
 * row per metadata configuration it returns. The list is read again on each getElements call, so a
 * viewer refresh shows the current configurations.
 */
package de.vw.exam.client.report.manager.editors.page.metadataconfiguration;

import de.vw.exam.client.report.manager.editors.MetadataConfigurationEditorInput;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the metadata configuration table: all metadata configurations of the report project
 * of the input {@link MetadataConfigurationEditorInput}.
 */
public class MetadataConfigurationContentProvider implements IStructuredContentProvider {

    @Override
    public Object[] getElements(final Object inputElement) {
        if (inputElement instanceof MetadataConfigurationEditorInput) {
            return ((MetadataConfigurationEditorInput) inputElement).getAllMetdataConfigurations().toArray();
        }
        // Any other input, including null, gives an empty table.
        return new Object[0];
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }
}
