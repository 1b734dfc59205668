/*
 * Holds one signal's label, group name and optional value array, and links it to either measure
 * data or a measurement. Whichever link is set decides where access rights are checked, and
 * getStringData renders the stored values as text.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.Arrays;

/**
 * One measured signal (its values) of measure data or of a measurement.
 */
public class Signal extends ReportModelEntity {

    private String label;
    private String groupname;
    private double[] data;
    private Measuredata measuredata;
    private Measurement measurement;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public void setData(double[] data) {
        // The array is kept as passed, not copied, so later writes into it show up in getData and
        // getStringData.
        this.data = data;
    }

    public Measuredata getMeasuredata() {
        return measuredata;
    }

    public void setMeasuredata(Measuredata measuredata) {
        this.measuredata = measuredata;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        // Measure data wins when both links are set; with neither set the result is null.
        return measuredata != null ? measuredata : measurement;
    }

    /**
     * @return the stored values, null if the values are read from the measurement file
     */
    public double[] getData() {
        return data;
    }

    /**
     * @return the values as text, e.g. "[1.0, 2.5]", null if none are stored
     */
    public String getStringData() {
        return data == null ? null : Arrays.toString(data);
    }
}
