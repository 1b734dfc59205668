/*
 * Lets exporters stamp a model message with a java.util.Date, which XmlTime.of converts to an
 * xs:dateTime in the default time zone.
 */
package de.vw.exam.client.report.reportfile.model;

import de.vw.exam.client.report.reportfile.model.reportfile.ModelMessageType;

import java.util.Date;

/** A ModelMessageType that also takes its time as a java.util.Date (used when exporting a model message). */
public class ModelMessageTypeEx extends ModelMessageType {

    /** Sets the timestamp from a Date; null clears it. */
    public void setTime(Date time) {
        setTimestamp(XmlTime.of(time));
    }
}
