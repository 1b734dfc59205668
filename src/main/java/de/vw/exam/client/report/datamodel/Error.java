/*
 * A persistent bean for one recorded error with its name, description and links to its test and
 * report; rights checks climb through getRightsParent.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.model.TimedEntity;

/**
 * An error (exception) recorded during a test run; it belongs to the test and to its report.
 */
public class Error extends TimedEntity {

    private String name;
    private String description;
    private Test test;
    private Report report;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Test getTest() {
        return test;
    }

    public void setTest(Test test) {
        this.test = test;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        // The report is preferred over the test here, whereas Attachment, Measuredata and
        // Measurement prefer the more specific owner; e.g. an error with both takes its rights
        // from the report.
        return report != null ? report : test;
    }
}
