/*
 * Mutable bean for a single model message with its name, description, timestamp and valuation,
 * each starting null and stored as set.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

import javax.xml.datatype.XMLGregorianCalendar;

/** A message of the modelling server attached to the report. */
public class ModelMessageType {

    private String name;
    private String description;
    private XMLGregorianCalendar timestamp;
    /**
     * A plain String, so an unknown constant name is accepted here and would only fail when a
     * reader converts it to the enum.
     */
    private String valuation;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public XMLGregorianCalendar getTimestamp() { return timestamp; }
    public void setTimestamp(XMLGregorianCalendar timestamp) { this.timestamp = timestamp; }
    /** The valuation as the name of its enum constant. */
    public String getValuation() { return valuation; }
    public void setValuation(String valuation) { this.valuation = valuation; }
}
