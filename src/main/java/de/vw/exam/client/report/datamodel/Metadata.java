/*
 * A persistent bean that forms a tree of metadata categories. Each category points to its parent
 * or to an owning report, test or measurement, keeps a set of sub-categories and a list of items,
 * and the add methods keep back references in step. The export flag is read back as a non-null
 * Boolean, and a transient gray flag carries display state next to the stored fields.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A metadata category of a report, test or measurement, or nested in another category. It holds
 * sub-categories and labelled items (ordered by serialize); "export" marks it for the PDF report.
 */
public class Metadata extends ReportModelEntity {

    private String category;
    /**
     * The stored flag may be null; getExport hides that by returning FALSE.
     */
    private Boolean export;
    private Report report;
    private Test test;
    private Measurement measurement;
    private Metadata parent;
    private Set<Metadata> metadatas = new HashSet<Metadata>();
    /**
     * Items are a list, so their order is kept; sub-categories are a set and have no order.
     */
    private List<Metadataitem> metadataitems = new ArrayList<Metadataitem>();

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setExport(Boolean export) {
        this.export = export;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public Test getTest() {
        return test;
    }

    public void setTest(Test test) {
        this.test = test;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
    }

    public Metadata getParent() {
        return parent;
    }

    public void setParent(Metadata parent) {
        this.parent = parent;
    }

    public Set<Metadata> getMetadatas() {
        return metadatas;
    }

    public List<Metadataitem> getMetadataitems() {
        return metadataitems;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        // Parent category first, then report, test and measurement; a nested category takes its
        // rights from its parent even if an owner is also set.
        return parent != null ? parent : report != null ? report : test != null ? test : measurement;
    }

    /**
     * The transient modifier keeps the field out of Java serialization and out of field-based
     * persistence; nothing here computes it, so it holds whatever setGray last set, false at
     * first.
     */
    private transient boolean gray;

    /**
     * @return whether the category is marked for export (Boolean.TRUE or Boolean.FALSE, never null)
     */
    public Boolean getExport() {
        // Boolean.TRUE.equals maps both null and FALSE to FALSE, e.g. a category never given a
        // flag reads as not exported.
        return Boolean.valueOf(Boolean.TRUE.equals(export));
    }

    /**
     * @return whether the export marks below this category differ (display state, not stored)
     */
    public boolean isGray() {
        return gray;
    }

    public void setGray(boolean gray) {
        this.gray = gray;
    }

    /**
     * Adds a sub-category.
     */
    public void addMetadata(Metadata child) {
        // The child's parent is set before the add, so from then on the child takes its rights
        // from this category.
        child.setParent(this);
        addTo(metadatas, child);
    }

    public void removeMetadata(Metadata child) {
        // Only the inherited removeFrom is called; this method does not touch the child's parent
        // reference.
        removeFrom(metadatas, child);
    }

    public void addMetadataitem(Metadataitem item) {
        // The item's metadata reference is set before the item is appended to the ordered list.
        item.setMetadata(this);
        addTo(metadataitems, item);
    }

    public void removeMetadataitem(Metadataitem item) {
        removeFrom(metadataitems, item);
    }
}
