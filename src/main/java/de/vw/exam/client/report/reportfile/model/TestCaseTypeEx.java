/*
 * Lets exporters set a test case's start time from a java.util.Date, converted by XmlTime.of in
 * the default time zone.
 */
package de.vw.exam.client.report.reportfile.model;

import de.vw.exam.client.report.reportfile.model.reportfile.TestCaseType;

import java.util.Date;

/** A TestCaseType that also takes its time as a java.util.Date (used when exporting a test case). */
public class TestCaseTypeEx extends TestCaseType {

    /** Sets the starttime from a Date; null clears it. */
    public void setTime(Date time) {
        setStarttime(XmlTime.of(time));
    }
}
