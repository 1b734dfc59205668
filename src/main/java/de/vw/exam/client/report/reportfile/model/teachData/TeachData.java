/*
 * Mutable bean holding one string of data, null until set.
 */
package de.vw.exam.client.report.reportfile.model.teachData;

/** Teach data held inline in the teach data file, as text. */
public class TeachData {

    private String data;

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
