/*
 * Mutable bean holding a single file name, which starts null and is stored as given.
 */
package de.vw.exam.client.report.reportfile.model.teachData;

/** Teach data kept in a file of its own, named relative to the teach data file's folder. */
public class FileType {

    private String filename;

    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
}
