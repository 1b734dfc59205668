/*
 * A persistent bean for a stored measurement file: name, type text, binary data, an owner report
 * or test, and sets of signals, measure views and metadata categories. It has no add helpers, so
 * callers fill the returned sets and set the children's back references themselves.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.MeasurementType;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.model.TimedEntity;

import java.sql.Blob;
import java.util.HashSet;
import java.util.Set;

/**
 * A measurement file (e.g. MDF4) of a report or test, stored compressed, with its signals, the
 * measure views defined on it and its metadata.
 */
public class Measurement extends TimedEntity {

    private String name;
    private String description;
    /**
     * Free text; getMeasurementType maps it to the enum on each call and does not store the
     * result.
     */
    private String type;
    /**
     * The file content as a JDBC Blob.
     */
    private Blob data;
    private Report report;
    private Test test;
    private Set<Signal> signals = new HashSet<Signal>();
    private Set<Measureview> measureviews = new HashSet<Measureview>();
    /**
     * Initialised empty so the getters never return null; they return these same sets, so changes
     * made through them go straight into this entity.
     */
    private Set<Metadata> metadatas = new HashSet<Metadata>();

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Blob getData() {
        return data;
    }

    public void setData(Blob data) {
        this.data = data;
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

    public Set<Metadata> getMetadatas() {
        return metadatas;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        // The test wins over the report; e.g. a measurement with both takes its rights from the
        // test, and with neither the result is null.
        return test != null ? test : report;
    }

    /**
     * @return the file format named by the type, null if it is unknown
     */
    public MeasurementType getMeasurementType() {
        // Computed again from the type string on every call, so it follows setType at once.
        return MeasurementType.fromType(type);
    }
}
