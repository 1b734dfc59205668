/*
 * Describes one axis of a measure view: its system name, an optional range and the set of signal
 * views drawn on it. addSignalview links the view back to this axis before storing it. Rights are
 * checked through the owning measure view.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.HashSet;
import java.util.Set;

/**
 * An axis of a measure view ("xAxis" or a y axis) with its range and the signals shown on it.
 */
public class Signalsystem extends ReportModelEntity {

    private String system;
    /**
     * Both bounds are boxed, so each may stay null independently of the other.
     */
    private Double rangeMin;
    private Double rangeMax;
    private Measureview measureview;
    /**
     * A HashSet, so the signal views on an axis have no order here.
     */
    private Set<Signalview> signalviews = new HashSet<Signalview>();

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public Double getRangeMin() {
        return rangeMin;
    }

    public void setRangeMin(Double rangeMin) {
        this.rangeMin = rangeMin;
    }

    public Double getRangeMax() {
        return rangeMax;
    }

    public void setRangeMax(Double rangeMax) {
        this.rangeMax = rangeMax;
    }

    public Measureview getMeasureview() {
        return measureview;
    }

    public void setMeasureview(Measureview measureview) {
        this.measureview = measureview;
    }

    public Set<Signalview> getSignalviews() {
        return signalviews;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        return measureview;
    }

    public void addSignalview(Signalview view) {
        view.setSignalsystem(this);
        addTo(signalviews, view);
    }

    public void removeSignalview(Signalview view) {
        // Unlike addSignalview, this leaves the view's signalsystem link unchanged.
        removeFrom(signalviews, view);
    }
}
