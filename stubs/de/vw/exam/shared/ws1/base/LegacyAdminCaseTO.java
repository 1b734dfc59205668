// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.base;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * A legacy administrative case.
 */
public class LegacyAdminCaseTO extends ModelElementTO {

    public LegacyAdminCaseTO(String uuid, String name) {
        super(uuid, name);
    }

    @Override
    public ElementKind getType() {
        return ElementKind.LEGACY_ADMIN_CASE;
    }
}
