/*
 * Describes one chart view in a measure file: a name, four display flags, the signal systems and a
 * cursor. Each flag is a Boolean rather than a boolean, so null can stand for an unset value. The
 * systems list is final and handed out live, and the cursor field may be null.
 */
package de.vw.exam.client.report.reportfile.model.measurefile;

import java.util.ArrayList;
import java.util.List;

/** A chart view of measured signals: display flags, signal systems and an optional cursor. */
public class MeasureViewType {

    private String viewName;
    /**
     * Boxed, so an is-getter can return null; callers that unbox it, as in if (isShowInReport()),
     * get a NullPointerException when it is unset.
     */
    private Boolean showInReport;
    private Boolean showLegend;
    private Boolean showMultipleSystems;
    private Boolean showSignalsSeparate;
    private final List<SignalSystemType> systems = new ArrayList<>();
    /**
     * Null until it is set.
     */
    private ViewCursorType tracecursor;

    public String getViewName() { return viewName; }
    public void setViewName(String viewName) { this.viewName = viewName; }
    public Boolean isShowInReport() { return showInReport; }
    public void setShowInReport(Boolean value) { this.showInReport = value; }
    public Boolean isShowLegend() { return showLegend; }
    public void setShowLegend(Boolean value) { this.showLegend = value; }
    public Boolean isShowMultipleSystems() { return showMultipleSystems; }
    public void setShowMultipleSystems(Boolean value) { this.showMultipleSystems = value; }
    public Boolean isShowSignalsSeparate() { return showSignalsSeparate; }
    public void setShowSignalsSeparate(Boolean value) { this.showSignalsSeparate = value; }
    /** The live list of signal systems. */
    public List<SignalSystemType> getSystems() { return systems; }
    public ViewCursorType getTracecursor() { return tracecursor; }
    public void setTracecursor(ViewCursorType tracecursor) { this.tracecursor = tracecursor; }
}
