/*
 * Typed view of the MetadataConfiguration EClass, where each accessor reads or writes the feature
 * of the same name through DefinitionElement. The literals list is the live EMF list, so edits to
 * it change the object.
 */
package de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition;

import org.eclipse.emf.common.util.EList;

/**
 * A metadata configuration in a definition file: its name and allowed values (literals).
 */
public class MetadataConfiguration extends DefinitionElement {

    MetadataConfiguration() {
        super("MetadataConfiguration");
    }

    /** Id in the exporting database. */
    public Long getId() {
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

    /** The allowed values, in order. */
    public EList<String> getLiterals() {
        return list("literals");
    }
}
