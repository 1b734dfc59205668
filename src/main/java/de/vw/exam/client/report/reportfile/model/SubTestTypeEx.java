/*
 * Extends SubTestType so exporters can pass a java.util.Date, converted by XmlTime.of, and start
 * with an attachments block that is already set.
 */
package de.vw.exam.client.report.reportfile.model;

import de.vw.exam.client.report.reportfile.model.reportfile.SubTestType;

import java.util.Date;

/** A SubTestType that also takes its time as a java.util.Date (used when exporting a subtest). */
public class SubTestTypeEx extends SubTestType {

    /** Creates a subtest with an empty attachments block, ready to be filled. */
    public SubTestTypeEx() {
        // Set up front so callers can add attachments at once without checking for null.
        setAttachments(new SubTestType.Attachments());
    }

    /** Sets the timestamp from a Date; null clears it. */
    public void setTime(Date time) {
        setTimestamp(XmlTime.of(time));
    }
}
