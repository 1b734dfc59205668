/*
 * Static helpers that load a MetadataDefinition from an EMF XMIResourceImpl bound to a file URI
 * and save one back. Both paths go through newResource, which first touches
 * MetadataDefinitionFactory.eINSTANCE so the package is registered before EMF parses or
 * serialises, then sets the UTF-8 encoding. A loaded definition stays inside its resource, which
 * lets save reuse that resource when the target file matches.
 */
package de.vw.exam.client.report.metadataconfig.exportfile;

import de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataDefinition;
import de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataDefinitionFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * Reads and writes metadata definition files (EMF XMI, UTF-8).
 */
public final class MetadataDefinitionUtil {

    private MetadataDefinitionUtil() {
    }

    /**
     * The content of the file. A missing file gives a new, empty content if create is set.
     *
     * @throws UncheckedIOException if the file cannot be read
     * @throws IllegalArgumentException if the file holds no metadata definition and create is not set
     */
    public static MetadataDefinition getMetdataDefintionFileContent(File file, boolean create) {
        XMIResourceImpl resource = newResource(file);
        // A missing file is still loaded when create is false, so that load's failure surfaces as
        // UncheckedIOException. When create is set, the empty resource is filled below instead.
        if (file.exists() || !create) {
            try {
                resource.load(null);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read metadata definition file " + file, e);
            }
        }
        if (resource.getContents().isEmpty()) {
            if (!create) {
                throw new IllegalArgumentException("No metadata definition in " + file);
            }
            resource.getContents().add(MetadataDefinitionFactory.eINSTANCE.createMetadataDefinition());
        }
        // Only the first root object is returned, and any further roots in the file are ignored.
        return (MetadataDefinition) resource.getContents().get(0);
    }

    /**
     * Writes the content to the file, replacing what the file held.
     */
    public static void saveMetdataDefintionFileContent(MetadataDefinition content, File file) throws IOException {
        Resource resource = content.eResource();
        // Keeps the content's own resource when its URI already points at this file. Otherwise the
        // object goes into a new resource, and because resource contents are a containment list,
        // EMF removes it from its previous one.
        if (resource == null || !newUri(file).equals(resource.getURI())) {
            resource = newResource(file);
            resource.getContents().add(content);
        }
        resource.save(null);
    }

    private static URI newUri(File file) {
        return URI.createFileURI(file.getAbsolutePath());
    }

    private static XMIResourceImpl newResource(File file) {
        // loads the factory class, which registers the file format's package
        MetadataDefinitionFactory.eINSTANCE.getEPackage();
        XMIResourceImpl resource = new XMIResourceImpl(newUri(file));
        resource.setEncoding("UTF-8");
        return resource;
    }
}
