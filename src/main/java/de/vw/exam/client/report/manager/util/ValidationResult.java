/*
 * Pairs per-item error messages with the paths of missing required items. A null argument becomes
 * an empty collection, so neither getter returns null, and getResult is true only when both
 * collections are empty.
 */
package de.vw.exam.client.report.manager.util;

import de.vw.exam.client.report.datamodel.Metadataitem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of a metadata validation ({@link IMetadataValidator}): error messages of existing items
 * and the paths of required items that are missing.
 */
public class ValidationResult {

    private final Map<Metadataitem, String> errors;

    private final List<String[]> missingItems;

    /**
     * @param errors error message per failed metadata item (null for none)
     * @param missingItems missing required items, each a path: category names followed by the
     *            item label, e.g. {"A", "B", "x"} for item x in category B below A (null for none)
     */
    public ValidationResult(final Map<Metadataitem, String> errors, final List<String[]> missingItems) {
        // The given map is stored as is and not copied, so later changes by the caller alter this
        // result.
        this.errors = errors != null ? errors : new HashMap<Metadataitem, String>();
        this.missingItems = missingItems != null ? missingItems : new ArrayList<String[]>();
    }

    /**
     * @return true if the metadata is valid: no item failed and none is missing
     */
    public boolean getResult() {
        // For example, an empty error map plus one missing path {"A", "x"} gives false.
        return errors.isEmpty() && missingItems.isEmpty();
    }

    /**
     * @return the error message per failed item
     */
    public Map<Metadataitem, String> getErrors() {
        return errors;
    }

    /**
     * @return the paths of the missing items (category names, then the item label)
     */
    public List<String[]> getMissingItems() {
        return missingItems;
    }
}
