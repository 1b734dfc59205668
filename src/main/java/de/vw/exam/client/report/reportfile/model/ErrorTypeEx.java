/*
 * Lets exporters hand a java.util.Date to an ErrorType, converted by XmlTime.of into an
 * xs:dateTime in the default time zone.
 */
package de.vw.exam.client.report.reportfile.model;

import de.vw.exam.client.report.reportfile.model.reportfile.ErrorType;

import java.util.Date;

/** A ErrorType that also takes its time as a java.util.Date (used when exporting a error). */
public class ErrorTypeEx extends ErrorType {

    /** Sets the timestamp from a Date; null clears it. */
    public void setTime(Date time) {
        setTimestamp(XmlTime.of(time));
    }
}
