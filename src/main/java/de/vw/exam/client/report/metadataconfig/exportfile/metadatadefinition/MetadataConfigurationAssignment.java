/*
 * Typed accessors for the MetadataConfigurationAssignment EClass, reading and writing its
 * mandatory flag and referenced configuration by feature name through DefinitionElement.
 */
package de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition;

/**
 * Assignment of a configuration of the same file to a namespace, mandatory or not.
 */
public class MetadataConfigurationAssignment extends DefinitionElement {

    MetadataConfigurationAssignment() {
        super("MetadataConfigurationAssignment");
    }

    public boolean isMandatory() {
        // The reflective value arrives as an Object, is cast to Boolean and is unboxed to the
        // primitive return type.
        return (Boolean) get("mandatory");
    }

    public void setMandatory(boolean mandatory) {
        set("mandatory", mandatory);
    }

    /** The assigned configuration, one of the file's configurations. */
    public MetadataConfiguration getMetadataConfiguration() {
        return (MetadataConfiguration) get("metadataConfiguration");
    }

    public void setMetadataConfiguration(MetadataConfiguration metadataConfiguration) {
        set("metadataConfiguration", metadataConfiguration);
    }
}
