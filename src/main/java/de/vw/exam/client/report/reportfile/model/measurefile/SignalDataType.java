/*
 * One recorded signal in a measure file: an id, a label, a group name and its values as a single
 * string. All fields start as null, and the values are neither parsed nor checked here.
 */
package de.vw.exam.client.report.reportfile.model.measurefile;

/**
 * A recorded signal. data is the value list as written by the data model, e.g. "[1.0, 2.5]";
 * id is what signal views refer to.
 */
public class SignalDataType {

    /**
     * Any string is accepted; nothing here makes the id unique within a file.
     */
    private String id;
    private String label;
    private String groupName;
    private String data;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
