/*
 * Searches metadata trees by name. findMetadata scans the direct sub-categories of a report, test
 * or category, and findMetadataItem scans the items of the category it gets. Both work on
 * in-memory collections and return the first exact match or null. They can be chained as
 * findMetadataItem(findMetadata(parent, name), label) without a null check in between.
 */
package de.vw.exam.client.report.datamodel.util;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * Looks up metadata below an entity. The search runs over the entity's collections, so entries
 * created in the current session are found before they are flushed.
 */
public final class DataModelFinder {

    private DataModelFinder() {
    }

    /**
     * @param parent a report, test or metadata category
     * @param category the category name (exact match)
     * @return the first direct sub-category of parent with that name, null if there is none
     */
    public static Metadata findMetadata(ReportModelEntity parent, String category) {
        for (Metadata metadata : getMetadatas(parent)) {
            // Objects.equals makes a null category name match only a category whose name is also
            // null.
            if (Objects.equals(category, metadata.getCategory())) {
                return metadata;
            }
        }
        return null;
    }

    /**
     * @param label the item label (exact match)
     * @return the first item of the category with that label, null if there is none
     */
    public static Metadataitem findMetadataItem(Metadata metadata, String label) {
        // A null category, as findMetadata returns when nothing matches, gives null instead of
        // failing.
        if (metadata != null) {
            for (Metadataitem item : metadata.getMetadataitems()) {
                if (Objects.equals(label, item.getLabel())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Maps the three entity kinds that own metadata to their collection. Any other entity, or
     * null, gets an empty set, so findMetadata returns null for it instead of failing.
     */
    private static Collection<Metadata> getMetadatas(ReportModelEntity parent) {
        if (parent instanceof Report) {
            return ((Report) parent).getMetadatas();
        } else if (parent instanceof Test) {
            return ((Test) parent).getMetadatas();
        } else if (parent instanceof Metadata) {
            return ((Metadata) parent).getMetadatas();
        }
        return Collections.emptySet();
    }
}
