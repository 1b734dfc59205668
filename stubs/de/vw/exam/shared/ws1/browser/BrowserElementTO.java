// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.browser;

import de.vw.exam.shared.ws1.basetypes.DisplayTextTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * An element as the server's element browser delivers it.
 */
public interface BrowserElementTO {

    /** The element's UUID. */
    String getUuid();

    /** The element's name. */
    DisplayTextTO getName();

    /** The element's kind. */
    ElementKind getType();
}
