// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.base;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * An administrative case.
 */
public class AdminCaseTO extends ModelElementTO {

    public AdminCaseTO(String uuid, String name) {
        super(uuid, name);
    }

    @Override
    public ElementKind getType() {
        return ElementKind.ADMIN_CASE;
    }
}
