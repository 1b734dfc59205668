/*
 * Stores a metadata category tree depth first: the caller passes the already-saved Metadata row
 * for a category, and each subcategory becomes a child row that is saved and then filled the same
 * way.
 */
package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.reportfile.model.reportfile.MetaDataCategory;
import de.vw.exam.client.report.reportfile.model.reportfile.MetaDataItemType;
import de.vw.exam.client.utilities.hibernate.ISession;

public class XMLMetadataImporter {

    public void createMetaDataCategory(MetaDataCategory category,
            Metadata parent, ISession session) {
        for (MetaDataCategory subCategory : category.getMetaData()) {
            Metadata categoryDB = new Metadata();
            categoryDB.setCategory(subCategory.getCategory());
            categoryDB.setExport(subCategory.isExport());
            categoryDB.setParent(parent);
            session.save(categoryDB);
            createMetaDataCategory(subCategory, categoryDB, session);
        }
        // Items keep their XML order as a serialize index counted from 0 within each category, and
        // are stored after all of its subcategories.
        int index = 0;
        for (MetaDataItemType item : category.getMetaDataItem()) {
            Metadataitem itemDB = new Metadataitem();
            itemDB.setLabel(item.getLabel());
            itemDB.setValue(item.getValue());
            itemDB.setSerialize(index++);
            itemDB.setMetadata(parent);
            session.save(itemDB);

        }

    }
}
