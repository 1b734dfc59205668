package de.vw.exam.client.report.manager.api.event;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.utilities.util.util.Api;

import org.eclipse.ui.IViewPart;

/**
 * Report Event class. 
 * 
 *
 */
@Api
public class ReportEvent {
    
    /**
     * The event holds the view that raised it and the affected report. Both are stored as given;
     * null is not rejected.
     */
    private Report report;
    private IViewPart source;
    
    /**
     * Report event constructor.
     * @param source
     * @param report
     */
    public ReportEvent(final IViewPart source, final Report report) {
        this.source = source;
        this.report = report;
    }
    
    /**
     * Returns the report.
     * @return report
     */
    public Report getReport() {
        return report;
    }

    /**
     * Returns the current view part source.
     * @return view
     */
    public IViewPart getSource() {
        return source;
    }
}
