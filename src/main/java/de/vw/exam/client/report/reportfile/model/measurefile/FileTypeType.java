package de.vw.exam.client.report.reportfile.model.measurefile;

/** Header of a measure data file: the kind of file. */
public class FileTypeType {

    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
