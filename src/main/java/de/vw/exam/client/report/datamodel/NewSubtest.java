/*
 * Exposes five fixed item keys of a Subtest as typed getters and setters. Each pair reads and
 * writes the same key through the inherited getItemValue and setItemValue, so the data stays in
 * the Subtest item structure and this class adds no fields.
 */
package de.vw.exam.client.report.datamodel;

/**
 * A subtest with label, actual value, rated value, dimension and comment (items "label:",
 * "actual-value:", "rated-value:", "dimension:" and "comment:").
 */
public class NewSubtest extends Subtest {

    /**
     * Each key string includes its trailing colon. A getter and its setter must use exactly the
     * same key, or a value written by one is not found by the other.
     */
    public String getLabel() {
        return getItemValue("label:");
    }

    public void setLabel(String value) {
        setItemValue("label:", value);
    }

    public String getActualValue() {
        return getItemValue("actual-value:");
    }

    public void setActualValue(String value) {
        setItemValue("actual-value:", value);
    }

    public String getRatedValue() {
        return getItemValue("rated-value:");
    }

    public void setRatedValue(String value) {
        setItemValue("rated-value:", value);
    }

    public String getDimension() {
        return getItemValue("dimension:");
    }

    public void setDimension(String value) {
        setItemValue("dimension:", value);
    }

    public String getComment() {
        return getItemValue("comment:");
    }

    public void setComment(String value) {
        setItemValue("comment:", value);
    }
}
