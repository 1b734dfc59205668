// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.base;

import de.vw.exam.shared.ws1.basetypes.DisplayTextTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * A model element of the modelling server, identified by its UUID.
 */
public abstract class ModelElementTO {

    private final String uuid;
    private final DisplayTextTO name;

    protected ModelElementTO(String uuid, String name) {
        this.uuid = uuid;
        this.name = new DisplayTextTO(name);
    }

    /** The element's UUID. */
    public String getUuid() {
        return uuid;
    }

    /** The element's name. */
    public DisplayTextTO getName() {
        return name;
    }

    /** The element's kind. */
    public abstract ElementKind getType();
}
