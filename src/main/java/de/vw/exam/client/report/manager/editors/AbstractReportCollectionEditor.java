/*
 * Copies a source report's metadata tree into a target report inside one database transaction.
 * copyMetadata creates a new exported top-level category named after the source report and gives
 * it a "Source Report" link item. Under that category it creates one child category for each
 * top-level source category. copyMetaDataCategory then fills each child recursively with copies of
 * its subcategories and items. If anything fails before the commit, the open transaction is rolled
 * back.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.common.links.LinkFactory;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.utilities.hibernate.DbSession;

/**
 * Abstract report collection in order to implement copy metadata
 *
 */
public abstract class AbstractReportCollectionEditor extends AbstractListeningEditorPart {
    
    /**
     * Depth-first copy: each source subcategory is saved under the new parent before its own
     * children are copied, so every nested copy already has a saved parent to attach to.
     */
    private void copyMetaDataCategory (final Metadata parent, final Metadata category) throws Exception {
        for (final Metadata cat2 : category.getMetadatas()) {
            final Metadata categoryDB = new Metadata ();
            categoryDB.setCategory (cat2.getCategory ());
            categoryDB.setExport (cat2.getExport ());
            categoryDB.setParent (parent);
            parent.getDbSession ().save (categoryDB);
            copyMetaDataCategory (categoryDB, cat2);
        }
        
        // Order numbers restart at 0 for each category, so a category with three items gets
        // serialize values 0, 1 and 2 in source iteration order.
        int index = 0;
        for (final Metadataitem item : category.getMetadataitems ()) {
            final Metadataitem itemDB = new Metadataitem ();
            itemDB.setLabel (item.getLabel ());
            itemDB.setValue (item.getValue ());
            itemDB.setSerialize (index++);
            itemDB.setMetadata (parent);
            parent.getDbSession ().save (itemDB);
        }
    }
    
    public void copyMetadata (final Report source, final Report target) throws Exception {
        final DbSession session = target.getDbConnection ().createSession ();
        session.beginTransaction ();
        try {
            final Metadata main = new Metadata ();
            main.setCategory (source.getName ());
            // The wrapper category is always marked for export, whatever the source categories
            // say.
            main.setExport (Boolean.TRUE);
            main.setReport (target);
            session.save (main);
            
            final Metadataitem link = new Metadataitem ();
            link.setLabel ("Source Report");
            link.setValue (LinkFactory.createLink (source));
            link.setMetadata (main);
            link.setSerialize (0);
            session.save (link);
            // Also added to the in-memory collection, so main sees the link without reloading.
            main.addMetadataitem (link);
            
            for (final Metadata data : source.getMetadatas ()) {
                final Metadata metadataDB = new Metadata ();
                metadataDB.setCategory (data.getCategory ());
                metadataDB.setParent (main);
                session.save (metadataDB);
                
                copyMetaDataCategory (metadataDB, data);
            }
            session.commitTransaction ();
        } finally {
            // An exception that skips the commit leaves the transaction open, so it is rolled back
            // here and the exception keeps propagating.
            if (session.isInsideTransaction ()) {
                session.rollbackTransaction ();
            }
        }
    }
}
