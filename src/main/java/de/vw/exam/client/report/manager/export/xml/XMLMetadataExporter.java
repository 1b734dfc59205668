/*
 * Recursively converts a metadata category tree into MetaDataCategory objects. Each category
 * copies its name and export flag, recurses into its child categories, then appends its
 * label/value items.
 */
package de.vw.exam.client.report.manager.export.xml;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.reportfile.model.reportfile.MetaDataCategory;
import de.vw.exam.client.report.reportfile.model.reportfile.MetaDataItemType;

import java.util.List;
import java.util.Set;

/**
 * Help class to export the meta data.
 * 
 */
public class XMLMetadataExporter {

	/**
	 * Create the xml data of the meta data.
	 * 
	 * @param cat
	 *            the meta date
	 * @return the converted object
	 */
	public MetaDataCategory createMetaDataCategory(final Metadata cat) {
		MetaDataCategory metaDataCategory;
		metaDataCategory = new MetaDataCategory();
		metaDataCategory.setCategory(cat.getCategory());
		metaDataCategory.setExport(cat.getExport());

		final Set<Metadata> metaDatas = cat.getMetadatas();
		for (final Metadata cat2 : metaDatas) {
			// Recursion goes as deep as the category nesting; children come from a Set, so their
			// order follows that set's iteration.
			metaDataCategory.getMetaData().add(createMetaDataCategory(cat2));
		}

		final List<Metadataitem> metaDataItems = cat.getMetadataitems();
		MetaDataItemType metaDataItem;
		// Items come from a List, so their order is preserved in the output.
		for (final Metadataitem item : metaDataItems) {
			metaDataItem = new MetaDataItemType();
			metaDataItem.setLabel(item.getLabel());
			metaDataItem.setValue(item.getValue());
			metaDataCategory.getMetaDataItem().add(metaDataItem);
		}
		return metaDataCategory;
	}

}
