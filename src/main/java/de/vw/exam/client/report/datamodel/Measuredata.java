/*
 * A persistent bean that owns sets of signals and measure views; the add methods set the back
 * reference on the child and then add it, so both sides of the link point to each other.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.model.TimedEntity;

import java.util.HashSet;
import java.util.Set;

/**
 * Measured signal data of a report or test together with the measure views defined on it.
 */
public class Measuredata extends TimedEntity {

    private String name;
    private String description;
    private Report report;
    private Test test;
    /**
     * Hash sets keep no order, and each child that is equal to one already present is held only
     * once.
     */
    private Set<Signal> signals = new HashSet<Signal>();
    private Set<Measureview> measureviews = new HashSet<Measureview>();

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

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public Test getTest() {
        return test;
    }

    public void setTest(Test test) {
        this.test = test;
    }

    public Set<Signal> getSignals() {
        return signals;
    }

    public Set<Measureview> getMeasureviews() {
        return measureviews;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        // The test is preferred over the report when both are set; with neither, the result is
        // null.
        return test != null ? test : report;
    }

    public void addSignal(Signal signal) {
        // Sets the signal's owner first, then hands it to the inherited addTo.
        signal.setMeasuredata(this);
        addTo(signals, signal);
    }

    public void addMeasureview(Measureview view) {
        view.setMeasuredata(this);
        addTo(measureviews, view);
    }
}
