/*
 * Mutable bean holding only the teach data file name, which starts null.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

/** Reference to the teach data file in the report folder. */
public class TeachDataType {

    private String filename;

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
}
