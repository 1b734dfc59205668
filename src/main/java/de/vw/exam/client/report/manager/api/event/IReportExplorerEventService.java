package de.vw.exam.client.report.manager.api.event;

import de.vw.exam.client.utilities.util.util.Api;

/**
 * Interface with methods to add the services on opening, closing a report.
 * 
 *
 */
@Api
public interface IReportExplorerEventService {
    
    /**
     * Add a Report Listener
     * @param listener
     */
    public void addReportEventListener(final IReportEventListener listener);
    
    /**
     * Remove a Report Listener
     * @param listener
     */
    public void removeReportEventListener(final IReportEventListener listener);
    
}
