/*
 * Keeps separate registries of text and viewer filters for report and test case logfiles,
 * subtests, model messages, metadata and the report explorer. The add and remove methods store
 * filters in Eclipse ListenerLists, which ignore a repeated add of the same instance. The getters
 * turn each registry into either one chained ITextFilter or a typed array or list built from a
 * copy. Only changes to the report explorer filters are broadcast. They go out as a
 * PropertyChangeEvent named ReportExplorerViewFilter, with null old and new values, to every
 * listener registered through addReportExplorerFilterListener.
 */
package de.vw.exam.client.report.manager.internal.filter;

import de.vw.exam.client.report.manager.api.filter.IFilterService;
import de.vw.exam.client.report.manager.api.filter.ITextFilter;
import de.vw.exam.client.report.manager.api.filter.NamedViewerFilter;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Manages all filters that are applied to report editors and the report explorer.
 * Notifies registered listeners when the report explorer filters change.
 *
 */
public class ReportmanagerFilterService implements IFilterService {
	
	// Registered filters
	private ListenerList<ITextFilter> reportLogfileFilters = new ListenerList<ITextFilter>();
	private ListenerList<ITextFilter> testLogfileFilters = new ListenerList<ITextFilter>();
	private ListenerList<ViewerFilter> subtestFilters = new ListenerList<ViewerFilter>();
	private ListenerList<ViewerFilter> reportModelmsgFilters = new ListenerList<ViewerFilter>();
	private ListenerList<ViewerFilter> testModelmsgFilters = new ListenerList<ViewerFilter>();
	private ListenerList<ViewerFilter> reportMetadataFilters = new ListenerList<ViewerFilter>();
	private ListenerList<ViewerFilter> testMetadataFilters = new ListenerList<ViewerFilter>();
	/**
	 * The only registry whose changes are broadcast to listeners.
	 */
	private ListenerList<NamedViewerFilter> reportExplorerFilters = new ListenerList<NamedViewerFilter>();
	
	/**
	 * Receivers of the ReportExplorerViewFilter event; since old and new values are null they are
	 * not told which filter changed and have to read getReportExplorerFilter again.
	 */
	private ListenerList<IPropertyChangeListener> reportExplorerFilterListeners = new ListenerList<IPropertyChangeListener>();


	@Override
	public void addReportLogfileFilter(ITextFilter f) {
		reportLogfileFilters.add(f);
	}
	
	@Override
	public void removeReportLogfileFilter(ITextFilter f) {
		reportLogfileFilters.remove(f);
	}

	@Override
	public void addTestCaseLogfileFilter(ITextFilter f) {
		testLogfileFilters.add(f);
	}

	@Override
	public void removeTestCaseLogfileFilter(ITextFilter f) {
		testLogfileFilters.remove(f);
	}

	@Override
	public void addSubtestFilter(ViewerFilter f) {
		subtestFilters.add(f);
	}

	@Override
	public void removeSubtestFilter(ViewerFilter f) {
		subtestFilters.remove(f);
	}

	@Override
	public void addReportModelmessageFilter(ViewerFilter f) {
		reportModelmsgFilters.add(f);
	}

	@Override
	public void removeReportModelmessageFilter(ViewerFilter f) {
		reportModelmsgFilters.remove(f);
	}

	@Override
	public void addTestCaseModelmessageFilter(ViewerFilter f) {
		testModelmsgFilters.add(f);
	}

	@Override
	public void removeTestCaseModelmessageFilter(ViewerFilter f) {
		testModelmsgFilters.remove(f);
	}

	@Override
	public void addReportMetadataFilter(ViewerFilter f) {
		reportMetadataFilters.add(f);
	}

	@Override
	public void removeReportMetadataFilter(ViewerFilter f) {
		reportMetadataFilters.remove(f);
	}

	@Override
	public void addTestCaseMetadataFilter(ViewerFilter f) {
		testMetadataFilters.add(f);
	}

	@Override
	public void removeTestCaseMetadataFilter(ViewerFilter f) {
		testMetadataFilters.remove(f);
	}

	/**
	 * The event is sent even when the add has no effect because f was already registered.
	 */
	@Override
	public void addReportExplorerFilter(NamedViewerFilter f) {		
		reportExplorerFilters.add(f);

		// fire property change event
		PropertyChangeEvent event = new PropertyChangeEvent(this, "ReportExplorerViewFilter", null, null);
		// Listener exceptions are not caught, so a throwing listener stops the remaining
		// notifications and reaches the caller after the filter has already been stored.
		for (Object o : reportExplorerFilterListeners.getListeners()) {
			((IPropertyChangeListener) o).propertyChange(event);
		}		
	}

	/**
	 * The event is sent even when f was not registered, so the remove changed nothing.
	 */
	@Override
	public void removeReportExplorerFilter(NamedViewerFilter f) {
		reportExplorerFilters.remove(f);
		
		// fire property change event
		PropertyChangeEvent event = new PropertyChangeEvent(this, "ReportExplorerViewFilter", null, null);
		for (Object o : reportExplorerFilterListeners.getListeners()) {
			((IPropertyChangeListener) o).propertyChange(event);
		}		
	}

	
	/**
	 * Builds a new TextChainFilter on each call from the current registrations, applied in the
	 * order getListeners yields them; later registrations do not alter a chain already returned,
	 * and with no filters the chain returns its input unchanged.
	 */
	public ITextFilter getReportLogfileFilter() {
		TextChainFilter chainFilter = new TextChainFilter();
		
		for (Object o : reportLogfileFilters.getListeners()) {
			// Entries that are not ITextFilter instances are skipped instead of causing a cast
			// failure.
			if (o instanceof ITextFilter)
				chainFilter.add((ITextFilter)o);			
		}
		
		return chainFilter;		
	}
	
	/**
	 * Works like getReportLogfileFilter, but over the test case logfile filters.
	 */
	public ITextFilter getTestLogfileFilter() {
		TextChainFilter chainFilter = new TextChainFilter();
		
		for (Object o : testLogfileFilters.getListeners()) {
			if (o instanceof ITextFilter)
				chainFilter.add((ITextFilter)o);			
		}
		
		return chainFilter;		
	}

	/**
	 * Returns the currently registered subtest filters.
	 */
	public ViewerFilter[] getSubtestFilter() {
		// getListeners yields Object[], so Arrays.copyOf with ViewerFilter[].class creates a
		// correctly typed array that the caller may modify without affecting the registry; an
		// empty registry gives a length 0 array.
		Object[] elements = subtestFilters.getListeners();
		
		return Arrays.copyOf(elements, elements.length, ViewerFilter[].class);
	}
	
	public ViewerFilter[] getReportModelmessageFilter() {
		Object[] elements = reportModelmsgFilters.getListeners();
		
		return Arrays.copyOf(elements, elements.length, ViewerFilter[].class);
	}
	
	public ViewerFilter[] getTestModelmessageFilter() {
		Object[] elements = testModelmsgFilters.getListeners();
		
		return Arrays.copyOf(elements, elements.length, ViewerFilter[].class);
	}

	public ViewerFilter[] getReportMetadataFilter() {
		Object[] elements = reportMetadataFilters.getListeners();
		
		return Arrays.copyOf(elements, elements.length, ViewerFilter[].class);
	}

	public ViewerFilter[] getTestMetadataFilter() {
		Object[] elements = testMetadataFilters.getListeners();
		
		return Arrays.copyOf(elements, elements.length, ViewerFilter[].class);
	}

	 	
	/**
	 * Returns a fixed-size list over a copied array: callers can read it, but add or remove throws
	 * UnsupportedOperationException, and it does not follow later registrations.
	 */
	public Collection<NamedViewerFilter> getReportExplorerFilter() {
		Object[] elements = reportExplorerFilters.getListeners();

		return Arrays.asList(Arrays.copyOf(elements, elements.length, NamedViewerFilter[].class));
	}
	
	/**
	 * Register here to get the event sent by addReportExplorerFilter and
	 * removeReportExplorerFilter.
	 */
	public void addReportExplorerFilterListener(IPropertyChangeListener listener) {
		reportExplorerFilterListeners.add(listener);
	}
	
	public void removeReportExplorerFilterListener(IPropertyChangeListener listener) {
		reportExplorerFilterListeners.remove(listener);
	}
}
