/*
 * Reads and writes the single item labelled "actual-value:" in the subtest's item text, adding it
 * on first write.
 */
package de.vw.exam.client.report.datamodel;

/**
 * A subtest with one actual value (item "actual-value:").
 */
public class SimpleSubtest extends Subtest {

    public String getActualValue() {
        return getItemValue("actual-value:");
    }

    public void setActualValue(String value) {
        setItemValue("actual-value:", value);
    }
}
