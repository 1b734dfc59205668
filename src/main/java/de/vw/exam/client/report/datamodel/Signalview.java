/*
 * Links one signal to the axis it is drawn on, with an on/off flag; its rights follow the owning
 * signal system.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

/**
 * A signal shown on a signal system, enabled or not.
 */
public class Signalview extends ReportModelEntity {

    /**
     * Boxed, so besides true and false it is null until a state has been set.
     */
    private Boolean enable;
    private Signal signal;
    private Signalsystem signalsystem;

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Signal getSignal() {
        return signal;
    }

    public void setSignal(Signal signal) {
        this.signal = signal;
    }

    public Signalsystem getSignalsystem() {
        return signalsystem;
    }

    public void setSignalsystem(Signalsystem signalsystem) {
        this.signalsystem = signalsystem;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        return signalsystem;
    }
}
