/*
 * Mutable bean for one label and value pair; both strings start null and are stored exactly as
 * set.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

/** One label/value entry of a metadata category. */
public class MetaDataItemType {

    private String label;
    private String value;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
