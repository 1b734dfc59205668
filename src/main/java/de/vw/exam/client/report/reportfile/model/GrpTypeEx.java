/*
 * Lets exporters set a group's start time from a java.util.Date, converted by XmlTime.of in the
 * default time zone.
 */
package de.vw.exam.client.report.reportfile.model;

import de.vw.exam.client.report.reportfile.model.reportfile.GrpType;

import java.util.Date;

/** A GrpType that also takes its time as a java.util.Date (used when exporting a group). */
public class GrpTypeEx extends GrpType {

    /** Sets the starttime from a Date; null clears it. */
    public void setTime(Date time) {
        setStarttime(XmlTime.of(time));
    }
}
