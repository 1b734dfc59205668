/*
 * Supplies the text of each MetadataConfiguration table cell: column 0 shows the name and column 1
 * the id's toString; any other column index throws, so the table may have only these two columns.
 */
package de.vw.exam.client.report.manager.editors.page.metadataconfiguration;

import de.vw.exam.client.report.datamodel.MetadataConfiguration;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Label provider for the MetadataConfigurations table (name and id columns).
 */
public class MetadataConfigurationsCellLabelProvider extends CellLabelProvider {
	
	@Override
	public void update(final ViewerCell cell) {
		// The cast requires every row element to be a MetadataConfiguration; any other element
		// type throws ClassCastException.
		final MetadataConfiguration metadataConfiguration = (MetadataConfiguration) cell.getElement();
		final int colIndex = cell.getColumnIndex();
		switch (colIndex) {
		case 0:
			cell.setText(metadataConfiguration.getName());
			break;
		case 1:
			cell.setText(metadataConfiguration.getId().toString());
			break;
		default:
			throw new IndexOutOfBoundsException("Invalid column index: " + cell.getColumnIndex());
		}
	}
}
