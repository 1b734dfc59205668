/*
 * A persistent bean for one chart: display flags, its owner (measure data or a measurement), an
 * optional trace cursor and a set of signal systems. addSignalsystem sets the back reference and
 * then adds; removeSignalsystem only hands the system to the inherited removeFrom.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.HashSet;
import java.util.Set;

/**
 * A chart definition on measure data or a measurement: signal systems (axes) with the signals
 * shown on them, display options and an optional trace cursor.
 */
public class Measureview extends ReportModelEntity {

    private String name;
    /**
     * The flags are Boolean objects, so each may be null as well as true or false; callers must
     * handle null themselves, whereas Metadata.getExport maps null to false.
     */
    private Boolean showInReport;
    private Boolean showLegend;
    private Boolean showMultipleSystems;
    private Boolean showSignalsSeparate;
    /**
     * Two owner references; getRightsParent takes measuredata first, then measurement.
     */
    private Measuredata measuredata;
    private Measurement measurement;
    private Tracecursor tracecursor;
    /**
     * A hash set keeps no order of the systems and holds each equal system only once.
     */
    private Set<Signalsystem> signalsystems = new HashSet<Signalsystem>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getShowInReport() {
        return showInReport;
    }

    public void setShowInReport(Boolean showInReport) {
        this.showInReport = showInReport;
    }

    public Boolean getShowLegend() {
        return showLegend;
    }

    public void setShowLegend(Boolean showLegend) {
        this.showLegend = showLegend;
    }

    public Boolean getShowMultipleSystems() {
        return showMultipleSystems;
    }

    public void setShowMultipleSystems(Boolean showMultipleSystems) {
        this.showMultipleSystems = showMultipleSystems;
    }

    public Boolean getShowSignalsSeparate() {
        return showSignalsSeparate;
    }

    public void setShowSignalsSeparate(Boolean showSignalsSeparate) {
        this.showSignalsSeparate = showSignalsSeparate;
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

    public Tracecursor getTracecursor() {
        return tracecursor;
    }

    public void setTracecursor(Tracecursor tracecursor) {
        this.tracecursor = tracecursor;
    }

    public Set<Signalsystem> getSignalsystems() {
        return signalsystems;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        // With measuredata set, the measurement is ignored for rights; with neither set, the
        // result is null.
        return measuredata != null ? measuredata : measurement;
    }

    public void addSignalsystem(Signalsystem system) {
        // Links the system back to this view before adding it to the set.
        system.setMeasureview(this);
        addTo(signalsystems, system);
    }

    public void removeSignalsystem(Signalsystem system) {
        // Unlike addSignalsystem, no back reference is touched here before the inherited
        // removeFrom is called.
        removeFrom(signalsystems, system);
    }
}
