/*
 * Supplies the assignment rows of a metadata namespace to a checkbox table, and writes the table's
 * check marks back as each assignment's mandatory flag. getElements asks the shared editor input
 * for the assignments of the namespace given as viewer input. When that input changes,
 * inputChanged first reads the rows still on display and reports to the same editor input the ones
 * whose mandatory flag differs from their check box.
 */
package de.vw.exam.client.report.manager.editors.page.metadataconfiguration;

import de.vw.exam.client.report.datamodel.MetadataConfigurationAssignment;
import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.manager.editors.MetadataConfigurationEditorInput;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class AssignedMetadataConfigurationsContentProvider implements IStructuredContentProvider {

    /**
     * Shared editor input that provides the assignments and receives the changed ones.
     */
    private MetadataConfigurationEditorInput metadataConfigurationEditorInput;

    public AssignedMetadataConfigurationsContentProvider(MetadataConfigurationEditorInput input) {
        metadataConfigurationEditorInput = input;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose() {
        // nothing to do
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object,
     * java.lang.Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // This runs before the viewer refills its table, so the items read here still belong to
        // the previous namespace; that is how check marks set by the user reach the model before
        // they are replaced. The control is cast to Table, so this provider works only with a
        // table viewer.
        Table metadataConfigurationAssignmentTableToCheck = (Table)viewer.getControl();
        TableItem[] items = metadataConfigurationAssignmentTableToCheck.getItems();
        List<MetadataConfigurationAssignment> metadataConfigurationAssignmentsToUpdate = new ArrayList<MetadataConfigurationAssignment>(
                items.length);
        for (TableItem tableItem : items) {
            MetadataConfigurationAssignment metadataConfigurationAssignment = (MetadataConfigurationAssignment)tableItem
                    .getData();
            // A null mandatory flag counts as false, so an unchecked box on such a row changes
            // nothing, while a checked one sets the flag to true.
            boolean mandatory = metadataConfigurationAssignment.getMandatory() == null ? false
                    : metadataConfigurationAssignment.getMandatory();
            if (mandatory != tableItem.getChecked()) {
                metadataConfigurationAssignment.setMandatory(tableItem.getChecked());
                metadataConfigurationAssignmentsToUpdate.add(metadataConfigurationAssignment);
            }
            metadataConfigurationEditorInput.updateMetadataConfigurationAssigments(metadataConfigurationAssignmentsToUpdate);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements(Object inputElement) {
        Object[] returnValue;
        // Any input other than a MetadataNamespace, including null, yields null rather than an
        // empty array.
        if (!(inputElement instanceof MetadataNamespace)) {
            returnValue = null;
        } else {
            MetadataNamespace metadataNamespace = (MetadataNamespace)inputElement;
            List<MetadataConfigurationAssignment> associatedMetdataConfigurations = metadataConfigurationEditorInput.getMetdataConfigurationsAssignments(metadataNamespace);
            returnValue = associatedMetdataConfigurations.toArray();
        }
        return returnValue;
    }

}
