/*
 * Mutable bean holding only a file name, which starts null and is stored as given.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

/** Reference to a measure data file (examMeasureData) in the report folder. */
public class MeasureDataType {

    private String filename;

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
}
