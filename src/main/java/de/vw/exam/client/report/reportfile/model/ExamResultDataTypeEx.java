/*
 * Lets exporters set a report's start time from a java.util.Date, which XmlTime.of turns into an
 * xs:dateTime in the default time zone.
 */
package de.vw.exam.client.report.reportfile.model;

import de.vw.exam.client.report.reportfile.model.reportfile.ExamResultDataType;

import java.util.Date;

/** A ExamResultDataType that also takes its time as a java.util.Date (used when exporting a report). */
public class ExamResultDataTypeEx extends ExamResultDataType {

    /** Sets the starttime from a Date; null clears it. */
    public void setTime(Date time) {
        setStarttime(XmlTime.of(time));
    }
}
