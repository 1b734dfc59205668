/*
 * Mutable bean describing one error entry; name, description and timestamp start null and are
 * stored exactly as set, with no validation.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

import javax.xml.datatype.XMLGregorianCalendar;

/** An error (exception) raised while a test case ran. */
public class ErrorType {

    private String name;
    private String description;
    /**
     * An XMLGregorianCalendar carries its own time zone offset, which this class never converts.
     */
    private XMLGregorianCalendar timestamp;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public XMLGregorianCalendar getTimestamp() { return timestamp; }
    public void setTimestamp(XMLGregorianCalendar timestamp) { this.timestamp = timestamp; }
}
