// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.properties;

import de.vw.exam.shared.ws1.basetypes.DisplayTextTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * Details of a (legacy) test case, holding its test case ID.
 */
public class TestCaseDetailsPropertiesTO extends DetailsPropertiesTO {

    private final DisplayTextTO testCaseId;

    public TestCaseDetailsPropertiesTO(ElementKind type, String testCaseId) {
        super(type);
        this.testCaseId = new DisplayTextTO(testCaseId);
    }

    /** The test case ID, as written into test reports. */
    public DisplayTextTO getTestCaseId() {
        return testCaseId;
    }
}
