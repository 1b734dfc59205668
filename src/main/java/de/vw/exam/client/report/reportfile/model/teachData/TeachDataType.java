/*
 * Content bean of a teach data file: a test suite name plus a final, initially empty item list
 * filled through getItems, so it is never null.
 */
package de.vw.exam.client.report.reportfile.model.teachData;

import java.util.ArrayList;
import java.util.List;

/** Content of a teach data file: the test suite and its items. */
public class TeachDataType {

    private String testsuite;
    private final List<TeachDataItemType> items = new ArrayList<>();

    public String getTestsuite() { return testsuite; }
    public void setTestsuite(String testsuite) { this.testsuite = testsuite; }
    /** The live list of items, in file order. */
    public List<TeachDataItemType> getItems() { return items; }
}
