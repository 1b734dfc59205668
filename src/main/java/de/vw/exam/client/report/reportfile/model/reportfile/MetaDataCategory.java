/*
 * Recursive bean for a metadata tree. Each category holds an optional export flag, child
 * categories and items, with both lists final and empty at first.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

import java.util.ArrayList;
import java.util.List;

/** A metadata category with its nested categories and its items. */
public class MetaDataCategory {

    private String category;
    private Boolean export;
    /**
     * Children are of the same type, so nesting has no fixed depth and code walking it must
     * recurse.
     */
    private final List<MetaDataCategory> metaData = new ArrayList<>();
    private final List<MetaDataItemType> metaDataItem = new ArrayList<>();

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    /** Whether the category goes into exported (PDF) reports; null when the file does not say. */
    public Boolean isExport() { return export; }
    public void setExport(Boolean export) { this.export = export; }
    /** The live list of nested categories. */
    public List<MetaDataCategory> getMetaData() { return metaData; }
    /** The live list of items, in file order. */
    public List<MetaDataItemType> getMetaDataItem() { return metaDataItem; }
}
