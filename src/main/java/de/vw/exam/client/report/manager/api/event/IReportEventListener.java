package de.vw.exam.client.report.manager.api.event;

import de.vw.exam.client.utilities.util.util.Api;

/**
 * Listeners for the Report Opened, Report Closing events.
 * 
 *
 */
@Api
public interface IReportEventListener {
    
    /**
     * Executed when the report is opened
     * @param event
     */
    public void reportOpened(final ReportEvent event);
    
    /**
     * Executed when the report closes.
     * @param event
     */
    public void reportClosing(final ReportEvent event);

}
