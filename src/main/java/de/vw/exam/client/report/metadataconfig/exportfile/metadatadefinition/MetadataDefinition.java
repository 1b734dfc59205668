/*
 * Root object of a metadata definition file. Its constructor's class name and its list feature
 * names match those MetadataDefinitionFactory registers, and since the constructor is
 * package-private, code elsewhere gets instances through that factory.
 */
package de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition;

import org.eclipse.emf.common.util.EList;

/**
 * Root of a metadata definition file: metadata configurations and the namespaces that assign them.
 */
public class MetadataDefinition extends DefinitionElement {

    MetadataDefinition() {
        super("MetadataDefinition");
    }

    /** The configurations, which the namespaces' assignments refer to. */
    public EList<MetadataConfiguration> getMetadataConfigurations() {
        return list("metadataConfigurations");
    }

    public EList<MetadataNamespace> getMetadataNamespaces() {
        return list("metadataNamespaces");
    }
}
