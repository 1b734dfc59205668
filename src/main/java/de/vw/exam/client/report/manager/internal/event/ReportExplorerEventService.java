/*
 * Passes report open and closing notifications from a view part to registered IReportEventListener
 * objects. Listeners are kept in an Eclipse ListenerList, which ignores a second add of the same
 * instance. fireEvent builds one ReportEvent and calls reportOpened or reportClosing on each
 * listener according to the type code. A listener that throws is logged, and the remaining
 * listeners are still notified.
 */
package de.vw.exam.client.report.manager.internal.event;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.api.event.IReportEventListener;
import de.vw.exam.client.report.manager.api.event.IReportExplorerEventService;
import de.vw.exam.client.report.manager.api.event.ReportEvent;
import de.vw.exam.client.utilities.util.log.Log;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.ui.IViewPart;

public class ReportExplorerEventService implements IReportExplorerEventService {
	
	/**
	 * Type codes for fireEvent; any other value still builds the event but notifies no listener.
	 */
	public static final int OPEN = 0;
	public static final int CLOSING = 1;
	
	// List of all listeners
	private ListenerList evtListeners = new ListenerList();

	@Override
	public void addReportEventListener(IReportEventListener listener) {
		this.evtListeners.add(listener);
	}

	@Override
	public void removeReportEventListener(IReportEventListener listener) {
		this.evtListeners.remove(listener);
	}

	/**
	 * Iterates the array returned by getListeners, so listeners added or removed during the loop
	 * do not change the current pass.
	 */
	public void fireEvent(IViewPart source, Report report, int type) {
		ReportEvent evt = new ReportEvent(source, report);		
		// Fire event on all listeners
		for (Object o: evtListeners.getListeners()) {
			IReportEventListener listener = (IReportEventListener)o;
			try {
				if (type == OPEN)
					listener.reportOpened(evt);
				else
				if (type == CLOSING)
					listener.reportClosing(evt);
				
			} catch (Exception e) {
                // Catch uncaught exceptions in listeners
                // and log them. This stops us from crashing
                // due to a faulty set of listeners.
                Log.logger(this).error("Uncaught exception in Report event listener "
                          + listener.getClass().getName() + ": "
                          + e.getMessage(), e);
            }
		}
		
	}

}
