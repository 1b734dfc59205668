/*
 * Groups the replay items of one report under a test suite name; addTeachdataitem links each item
 * back before storing it, and rights are checked through the report.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.HashSet;
import java.util.Set;

/**
 * The replay (teach) data of a report: the test suite and its items.
 */
public class Teachdata extends ReportModelEntity {

    private String testsuite;
    private Report report;
    /**
     * A HashSet, so the items carry no order of their own here.
     */
    private Set<Teachdataitem> items = new HashSet<Teachdataitem>();

    public String getTestsuite() {
        return testsuite;
    }

    public void setTestsuite(String testsuite) {
        this.testsuite = testsuite;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public Set<Teachdataitem> getItems() {
        return items;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        return report;
    }

    public void addTeachdataitem(Teachdataitem item) {
        item.setTeachdata(this);
        addTo(items, item);
    }
}
