/*
 * Mutable bean for one attachment entry: name, uuid and description start null, and each setter
 * stores its argument as given, with no checks.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

/** A file attached to a report, test or subtest; name is the file's name in the report folder. */
public class AttachmentType {

    private String name;
    private String uuid;
    private String description;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
