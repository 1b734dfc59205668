/*
 * Package-private base that binds each subclass to an EClass looked up by name in
 * MetadataDefinitionFactory.PACKAGE. It offers string-keyed get, set and list accessors built on
 * EMF's reflective eGet and eSet.
 */
package de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * Base of the metadata definition objects: an EMF object of the package built in
 * MetadataDefinitionFactory, whose features are read and written by name.
 */
abstract class DefinitionElement extends DynamicEObjectImpl {

    DefinitionElement(String className) {
        super((EClass) MetadataDefinitionFactory.PACKAGE.getEClassifier(className));
    }

    Object get(String feature) {
        return eGet(eClass().getEStructuralFeature(feature));
    }

    void set(String feature, Object value) {
        eSet(eClass().getEStructuralFeature(feature), value);
    }

    @SuppressWarnings("unchecked")
    <T> EList<T> list(String feature) {
        // Unchecked cast: the caller chooses T, so it has to name a many-valued feature whose
        // elements are of that type.
        return (EList<T>) get(feature);
    }
}
