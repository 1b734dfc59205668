/*
 * Fills the cells of the assignment table. Column 0 gets no text and serves as the check box,
 * column 1 shows the configuration's name, column 2 shows its id, and any other column index
 * throws IndexOutOfBoundsException.
 */
package de.vw.exam.client.report.manager.editors.page.metadataconfiguration;

import de.vw.exam.client.report.datamodel.MetadataConfigurationAssignment;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.TableItem;

public class AssignedMetadataConfigurationsLabelProvider extends CellLabelProvider {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.CellLabelProvider#update(org.eclipse.jface.viewers.ViewerCell)
     */
    public void update(ViewerCell cell) {
        MetadataConfigurationAssignment metadataConfigurationAssignment = (MetadataConfigurationAssignment)cell
                .getElement();
        switch (cell.getColumnIndex()) {
        case 0:
            // nothing to do

            break;
        case 1:
            cell.setText(metadataConfigurationAssignment.getMetadataConfig().getName());

            break;
        case 2:
            cell.setText(metadataConfigurationAssignment.getMetadataConfig().getId().toString());

            break;

        default:
            throw new IndexOutOfBoundsException("Invalid column index: " + cell.getColumnIndex());
        }
        // The check box is set on every cell update, with a null mandatory flag shown unchecked,
        // so the table mirrors the flag that the content provider later compares against.
        boolean mandatory = metadataConfigurationAssignment.getMandatory() == null ? false
                : metadataConfigurationAssignment.getMandatory();
        ((TableItem)cell.getItem()).setChecked(mandatory);
    }
}
