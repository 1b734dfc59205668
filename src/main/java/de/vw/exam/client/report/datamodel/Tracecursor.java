/*
 * Stores the cursor state of one measure view: a free-mode flag, an on/off state and x/y position
 * for both the main and the trace cursor, and the signal view each cursor follows. Nothing here
 * keeps the positions or signals consistent with each other; rights are checked through the
 * measure view.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

/**
 * The main and trace cursor of a measure view: states, positions and the signals they follow.
 */
public class Tracecursor extends ReportModelEntity {

    /**
     * All flags and coordinates are boxed, so each may be null besides its normal values.
     */
    private Boolean freeMode;
    private Boolean mainCursorState;
    private Double mainCursorX;
    private Double mainCursorY;
    private Boolean traceCursorState;
    private Double traceCursorX;
    private Double traceCursorY;
    /**
     * Cursors point to a Signalview, not a Signal, so they follow a signal as shown on one
     * particular axis.
     */
    private Signalview mainsignal;
    /**
     * May name the same view as mainsignal; no check here prevents it.
     */
    private Signalview tracesignal;
    /**
     * Rights parent; while null the cursor has none.
     */
    private Measureview measureview;

    public Boolean getFreeMode() {
        return freeMode;
    }

    public void setFreeMode(Boolean freeMode) {
        this.freeMode = freeMode;
    }

    public Boolean getMainCursorState() {
        return mainCursorState;
    }

    public void setMainCursorState(Boolean mainCursorState) {
        this.mainCursorState = mainCursorState;
    }

    public Double getMainCursorX() {
        return mainCursorX;
    }

    public void setMainCursorX(Double mainCursorX) {
        this.mainCursorX = mainCursorX;
    }

    public Double getMainCursorY() {
        return mainCursorY;
    }

    public void setMainCursorY(Double mainCursorY) {
        this.mainCursorY = mainCursorY;
    }

    public Boolean getTraceCursorState() {
        return traceCursorState;
    }

    public void setTraceCursorState(Boolean traceCursorState) {
        this.traceCursorState = traceCursorState;
    }

    public Double getTraceCursorX() {
        return traceCursorX;
    }

    public void setTraceCursorX(Double traceCursorX) {
        this.traceCursorX = traceCursorX;
    }

    public Double getTraceCursorY() {
        return traceCursorY;
    }

    public void setTraceCursorY(Double traceCursorY) {
        this.traceCursorY = traceCursorY;
    }

    public Signalview getMainsignal() {
        return mainsignal;
    }

    public void setMainsignal(Signalview mainsignal) {
        this.mainsignal = mainsignal;
    }

    public Signalview getTracesignal() {
        return tracesignal;
    }

    public void setTracesignal(Signalview tracesignal) {
        this.tracesignal = tracesignal;
    }

    public Measureview getMeasureview() {
        return measureview;
    }

    public void setMeasureview(Measureview measureview) {
        this.measureview = measureview;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        return measureview;
    }
}
