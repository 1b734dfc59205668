// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.base;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * A test suite.
 */
public class TestSuiteTO extends ModelElementTO {

    public TestSuiteTO(String uuid, String name) {
        super(uuid, name);
    }

    @Override
    public ElementKind getType() {
        return ElementKind.TEST_SUITE;
    }
}
