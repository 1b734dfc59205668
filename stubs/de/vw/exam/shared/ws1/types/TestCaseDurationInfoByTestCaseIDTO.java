// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.types;

/**
 * A test case duration that names its test case by the test case ID.
 */
public class TestCaseDurationInfoByTestCaseIDTO extends TestCaseDurationInfoTO {

    private String testCaseID;

    TestCaseDurationInfoByTestCaseIDTO() {
    }

    public String getTestCaseID() {
        return testCaseID;
    }

    public void setTestCaseID(String testCaseID) {
        this.testCaseID = testCaseID;
    }
}
