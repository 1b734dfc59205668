/*
 * Mutable bean recording one valuation change: the old and new valuation, the user, the time and a
 * comment. Every field starts null and is stored as set.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

import javax.xml.datatype.XMLGregorianCalendar;

/** One change of a test's or subtest's valuation: who changed it when, from what to what, and why. */
public class ValuationHistoryType {

    /**
     * Both valuations are plain strings, so equal values or unknown names are stored without
     * complaint.
     */
    private String oldValuation;
    private String newValuation;
    private String userName;
    private XMLGregorianCalendar timeLongValue;
    private String valuationComment;

    public String getOldValuation() { return oldValuation; }
    public void setOldValuation(String oldValuation) { this.oldValuation = oldValuation; }
    public String getNewValuation() { return newValuation; }
    public void setNewValuation(String newValuation) { this.newValuation = newValuation; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    /** The time of the change. */
    public XMLGregorianCalendar getTimeLongValue() { return timeLongValue; }
    public void setTimeLongValue(XMLGregorianCalendar time) { this.timeLongValue = time; }
    public String getValuationComment() { return valuationComment; }
    public void setValuationComment(String comment) { this.valuationComment = comment; }
}
