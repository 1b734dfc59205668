/*
 * Holds one Report in a final field, so a tree can show that report as its single top node.
 */
package de.vw.exam.client.report.datamodel;

/**
 * Input of a report explorer: wraps the report shown, so that the report itself appears as the
 * top node of the tree.
 */
public class ReportRoot {

    private final Report report;

    public ReportRoot(Report report) {
        this.report = report;
    }

    public Report getReport() {
        return report;
    }
}
