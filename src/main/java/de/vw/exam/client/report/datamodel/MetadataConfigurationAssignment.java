/*
 * Links one MetadataNamespace to one MetadataConfiguration and carries a mandatory flag, so it
 * acts as the join entry both sides are reached through.
 * MetadataNamespace.addMetadataConfigAssignment sets the namespace side, and ProjectHome looks
 * these entries up by either property name.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

/**
 * Assigns a metadata configuration to a namespace, optionally as mandatory item.
 */
public class MetadataConfigurationAssignment extends ReportModelEntity {

    private MetadataNamespace metadataNamespace;
    private MetadataConfiguration metadataConfig;
    /**
     * A Boolean wrapper, not a primitive, so it is null until set. Callers must handle null before
     * unboxing.
     */
    private Boolean mandatory;

    public MetadataNamespace getMetadataNamespace() {
        return metadataNamespace;
    }

    public void setMetadataNamespace(MetadataNamespace metadataNamespace) {
        this.metadataNamespace = metadataNamespace;
    }

    public MetadataConfiguration getMetadataConfig() {
        return metadataConfig;
    }

    public void setMetadataConfig(MetadataConfiguration metadataConfig) {
        this.metadataConfig = metadataConfig;
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }
}
