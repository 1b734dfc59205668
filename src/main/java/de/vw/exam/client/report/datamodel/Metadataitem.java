/*
 * Holds one labelled value under a Metadata category: label and value strings, an Integer
 * serialize position and the owning Metadata. getRightsParent hands that Metadata to the
 * superclass as the rights parent.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

/**
 * A labelled value of a metadata category, ordered by serialize.
 */
public class Metadataitem extends ReportModelEntity {

    private String label;
    private String value;
    /**
     * A nullable Integer, so any sorting by it must handle items whose position was never set.
     */
    private Integer serialize;
    private Metadata metadata;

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

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        return metadata;
    }
}
