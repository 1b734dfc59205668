// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.properties;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * Details the server loads for one element.
 */
public class DetailsPropertiesTO {

    private final ElementKind type;

    public DetailsPropertiesTO(ElementKind type) {
        this.type = type;
    }

    /** Kind of the element these details belong to. */
    public ElementKind getType() {
        return type;
    }
}
