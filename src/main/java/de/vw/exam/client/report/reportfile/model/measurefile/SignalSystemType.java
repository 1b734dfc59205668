/*
 * One signal system of a measure view, with an optional value range and a live list of signal
 * views. The range bounds are boxed Doubles, so null means that bound is unset.
 */
package de.vw.exam.client.report.reportfile.model.measurefile;

import java.util.ArrayList;
import java.util.List;

/** A signal system (Y axis) of a measure view with its range and its signal views. */
public class SignalSystemType {

    private String system;
    /**
     * Nothing here checks that rangeMin is below rangeMax.
     */
    private Double rangeMin;
    private Double rangeMax;
    private final List<SignalViewType> signalViews = new ArrayList<>();

    public String getSystem() { return system; }
    public void setSystem(String system) { this.system = system; }
    public Double getRangeMin() { return rangeMin; }
    public void setRangeMin(Double rangeMin) { this.rangeMin = rangeMin; }
    public Double getRangeMax() { return rangeMax; }
    public void setRangeMax(Double rangeMax) { this.rangeMax = rangeMax; }
    /** The live list of signal views. */
    public List<SignalViewType> getSignalViews() { return signalViews; }
}
