/*
 * Holds one label/value pair of a report's statistics together with an ordering number; rights are
 * checked through the owning report.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

/**
 * A labelled statistic value of a report, ordered by serialize.
 */
public class Statisticdataitem extends ReportModelEntity {

    private String label;
    private String value;
    /**
     * Boxed sort key; it may be null, and nothing here keeps values unique across a report's
     * items.
     */
    private Integer serialize;
    private Report report;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getSerialize() {
        return serialize;
    }

    public void setSerialize(Integer serialize) {
        this.serialize = serialize;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        // Null for an item not yet attached to a report.
        return report;
    }
}
