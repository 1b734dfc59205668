/*
 * Mutable bean pairing a file name with metadata categories; the list is final and starts empty,
 * so getMetadata never returns null.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

import java.util.ArrayList;
import java.util.List;

/** Reference to a measurement description file (examMeasurement) in the report folder, with its metadata. */
public class MeasurementType {

    private String filename;
    private final List<MetaDataCategory> metadata = new ArrayList<>();

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    /** The live list of metadata categories of the measurement. */
    public List<MetaDataCategory> getMetadata() { return metadata; }
}
