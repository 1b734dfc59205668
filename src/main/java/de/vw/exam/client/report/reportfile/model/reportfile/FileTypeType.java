/*
 * Mutable bean for the report file header; all three values are plain strings stored as given.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

/** Header of a report file: the kind of file, its protection flag and its format version. */
public class FileTypeType {

    private String id;
    /**
     * Named protection because protected is a Java keyword; getProtected and setProtected read and
     * write it.
     */
    private String protection;
    private String version;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getProtected() { return protection; }
    public void setProtected(String value) { this.protection = value; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
}
