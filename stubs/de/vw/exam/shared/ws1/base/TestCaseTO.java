// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.base;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * A test case.
 */
public class TestCaseTO extends ModelElementTO {

    public TestCaseTO(String uuid, String name) {
        super(uuid, name);
    }

    @Override
    public ElementKind getType() {
        return ElementKind.TEST_CASE;
    }
}
