/*
 * Namespace element of a metadata definition file, created through MetadataDefinitionFactory; its
 * id and name are single attributes accessed by feature name.
 */
package de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition;

import org.eclipse.emf.common.util.EList;

/**
 * A metadata namespace in a definition file with its configuration assignments.
 */
public class MetadataNamespace extends DefinitionElement {

    MetadataNamespace() {
        super("MetadataNamespace");
    }

    /** Id in the exporting database. */
    public Long getId() {
        // The factory declares id as ELongObject, so the cast holds for any value stored through
        // setId.
        return (Long) get("id");
    }

    public void setId(Long id) {
        set("id", id);
    }

    public String getName() {
        return (String) get("name");
    }

    public void setName(String name) {
        set("name", name);
    }

    /** The namespace's assignments of configurations. */
    public EList<MetadataConfigurationAssignment> getMetadataConfigurations() {
        return list("metadataConfigurations");
    }
}
