/*
 * Mutable bean tying teach data to a test by identifier, test name and callstack, with the data
 * itself either inline or in a file.
 */
package de.vw.exam.client.report.reportfile.model.teachData;

/** One teach (replay) data item of a test: either inline data or a file reference. */
public class TeachDataItemType {

    private String identifier;
    private String test;
    private String callstack;
    private TeachData data;
    /**
     * setData and setFile are independent, so both or neither can be non-null, and readers must
     * handle each case.
     */
    private FileType file;

    public String getIdentifier() { return identifier; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }
    /** The name of the test the item belongs to. */
    public String getTest() { return test; }
    public void setTest(String test) { this.test = test; }
    public String getCallstack() { return callstack; }
    public void setCallstack(String callstack) { this.callstack = callstack; }
    /** The inline data; null when the item refers to a file. */
    public TeachData getData() { return data; }
    public void setData(TeachData data) { this.data = data; }
    public FileType getFile() { return file; }
    public void setFile(FileType file) { this.file = file; }
}
