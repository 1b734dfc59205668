/*
 * Cursor settings of a measure view: a free-mode flag and two cursors, main and trace, each with
 * an on/off state, an X/Y position and the signal view it follows. Every field is boxed, so each
 * one may be null when unset.
 */
package de.vw.exam.client.report.reportfile.model.measurefile;

/** The main and trace cursor of a measure view; the signals are signal views of the same file. */
public class ViewCursorType {

    /**
     * Boxed flag; unboxing it while it is null throws a NullPointerException.
     */
    private Boolean freeMode;
    private Boolean mainCursorState;
    /**
     * Boxed coordinate, null when no position is stored; nothing here limits its range.
     */
    private Double mainCursorX;
    private Double mainCursorY;
    /**
     * Stores the reference as given, so it refers to a SignalViewType object rather than an id.
     */
    private SignalViewType mainSignal;
    private Boolean traceCursorState;
    private Double traceCursorX;
    private Double traceCursorY;
    private SignalViewType traceSignal;

    public Boolean isFreeMode() { return freeMode; }
    public void setFreeMode(Boolean freeMode) { this.freeMode = freeMode; }
    public Boolean isMainCursorState() { return mainCursorState; }
    public void setMainCursorState(Boolean state) { this.mainCursorState = state; }
    public Double getMainCursorX() { return mainCursorX; }
    public void setMainCursorX(Double x) { this.mainCursorX = x; }
    public Double getMainCursorY() { return mainCursorY; }
    public void setMainCursorY(Double y) { this.mainCursorY = y; }
    public SignalViewType getMainSignal() { return mainSignal; }
    public void setMainSignal(SignalViewType signal) { this.mainSignal = signal; }
    public Boolean isTraceCursorState() { return traceCursorState; }
    public void setTraceCursorState(Boolean state) { this.traceCursorState = state; }
    public Double getTraceCursorX() { return traceCursorX; }
    public void setTraceCursorX(Double x) { this.traceCursorX = x; }
    public Double getTraceCursorY() { return traceCursorY; }
    public void setTraceCursorY(Double y) { this.traceCursorY = y; }
    public SignalViewType getTraceSignal() { return traceSignal; }
    public void setTraceSignal(SignalViewType signal) { this.traceSignal = signal; }
}
