/*
 * Builds the metadata definition EMF package in code while the class initializes: first four
 * classes with their attributes and references, then the link between package and factory, then
 * global registration under NS_URI. Containment references form the tree: the definition holds
 * configurations and namespaces, and each namespace holds assignments. An assignment's single
 * non-containment reference points at a configuration without owning it. create picks the element
 * class by EClass name, and the typed create methods are how other packages get new elements.
 */
package de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of a metadata definition file. Also holds the file format's EMF package,
 * built in code and registered under {@link #NS_URI} on first use.
 */
public class MetadataDefinitionFactory extends EFactoryImpl {

    /** Namespace URI of the metadata definition file format. */
    public static final String NS_URI = "urn:de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition";

    /**
     * Initialized before eINSTANCE and before the static block, which runs after the field
     * initializers above it. eClass() adds classifiers to this package, so the package must exist
     * by then.
     */
    static final EPackage PACKAGE = EcoreFactory.eINSTANCE.createEPackage();

    /** The factory instance. */
    public static final MetadataDefinitionFactory eINSTANCE = new MetadataDefinitionFactory();

    static {
        EcorePackage ecore = EcorePackage.eINSTANCE;
        PACKAGE.setName("metadatadefinition");
        PACKAGE.setNsPrefix("metadatadefinition");
        PACKAGE.setNsURI(NS_URI);
        EClass definition = eClass("MetadataDefinition");
        EClass configuration = eClass("MetadataConfiguration");
        EClass namespace = eClass("MetadataNamespace");
        EClass assignment = eClass("MetadataConfigurationAssignment");
        // The two flags are containment and many: the definition owns both lists, and each list is
        // unbounded.
        reference(definition, "metadataConfigurations", configuration, true, true);
        reference(definition, "metadataNamespaces", namespace, true, true);
        // ELongObject makes id a nullable Long, which is the type MetadataNamespace.getId casts
        // to.
        attribute(configuration, "id", ecore.getELongObject(), false);
        attribute(configuration, "name", ecore.getEString(), false);
        attribute(configuration, "literals", ecore.getEString(), true);
        attribute(namespace, "id", ecore.getELongObject(), false);
        attribute(namespace, "name", ecore.getEString(), false);
        // The namespace's list named metadataConfigurations owns assignment objects, not
        // configurations.
        reference(namespace, "metadataConfigurations", assignment, true, true);
        attribute(assignment, "mandatory", ecore.getEBoolean(), false);
        // Single-valued and not containment: an assignment refers to a configuration without
        // owning it, so several assignments can point at the same configuration.
        reference(assignment, "metadataConfiguration", configuration, false, false);
        // Linked before registration, so anything that finds the package through the registry also
        // gets this factory for creating its objects.
        PACKAGE.setEFactoryInstance(eINSTANCE);
        // Runs once, when this class is first initialized; a lookup of NS_URI in the global
        // registry finds the package only after that.
        EPackage.Registry.INSTANCE.put(NS_URI, PACKAGE);
    }

    private static EClass eClass(String name) {
        EClass eClass = EcoreFactory.eINSTANCE.createEClass();
        eClass.setName(name);
        PACKAGE.getEClassifiers().add(eClass);
        return eClass;
    }

    private static void attribute(EClass owner, String name, EClassifier type, boolean many) {
        EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
        attribute.setName(name);
        attribute.setEType(type);
        // EMF treats -1 as an unbounded upper bound, so many gives a list-valued attribute.
        attribute.setUpperBound(many ? -1 : 1);
        // so lists (literals) keep every value in order, exactly as the database holds them
        attribute.setUnique(false);
        owner.getEStructuralFeatures().add(attribute);
    }

    private static void reference(EClass owner, String name, EClass type, boolean containment, boolean many) {
        EReference reference = EcoreFactory.eINSTANCE.createEReference();
        reference.setName(name);
        reference.setEType(type);
        reference.setContainment(containment);
        reference.setUpperBound(many ? -1 : 1);
        owner.getEStructuralFeatures().add(reference);
    }

    private MetadataDefinitionFactory() {
    }

    /**
     * Chooses by class name alone; any name other than the four built in the static block throws
     * IllegalArgumentException.
     */
    @Override
    public EObject create(EClass eClass) {
        switch (eClass.getName()) {
            case "MetadataDefinition":
                return createMetadataDefinition();
            case "MetadataConfiguration":
                return createMetadataConfiguration();
            case "MetadataNamespace":
                return createMetadataNamespace();
            case "MetadataConfigurationAssignment":
                return createMetadataConfigurationAssignment();
            default:
                throw new IllegalArgumentException("Not a class of the metadata definition package: " + eClass.getName());
        }
    }

    /** A new, empty file content. */
    public MetadataDefinition createMetadataDefinition() {
        return new MetadataDefinition();
    }

    public MetadataConfiguration createMetadataConfiguration() {
        return new MetadataConfiguration();
    }

    public MetadataNamespace createMetadataNamespace() {
        return new MetadataNamespace();
    }

    public MetadataConfigurationAssignment createMetadataConfigurationAssignment() {
        return new MetadataConfigurationAssignment();
    }
}
