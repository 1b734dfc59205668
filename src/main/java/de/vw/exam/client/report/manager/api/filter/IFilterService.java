package de.vw.exam.client.report.manager.api.filter;

import de.vw.exam.client.utilities.util.util.Api;

import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Filters are kept per target view. Report and test-case logfile filters are ITextFilter instances
 * that rewrite the displayed text. Subtest, model message and metadata filters are ViewerFilter
 * instances that decide which elements are visible. Report explorer filters must be
 * NamedViewerFilter so they can be listed by name. Each add method has a matching remove method
 * for the same list.
 */
@Api
public interface IFilterService
{
    /**
     * Add filter to the given filter list.
     * 
     * @param filter
     */
    public void addReportLogfileFilter(ITextFilter filter);

    /**
     * Remove filter from the given filter list.
     * 
     * @param filter
     */
    public void removeReportLogfileFilter(ITextFilter filter);

    /**
     * Add filter to the given filter list.
     * 
     * @param filter
     */
    public void addTestCaseLogfileFilter(ITextFilter filter);

    /**
     * Remove filter from the given filter list.
     * 
     * @param filter
     */
    public void removeTestCaseLogfileFilter(ITextFilter filter);

    /**
     * Add filter to the given filter list.
     * 
     * @param filter
     */
    public void addSubtestFilter(ViewerFilter filter);

    /**
     * Remove filter from the given filter list.
     * 
     * @param filter
     */
    public void removeSubtestFilter(ViewerFilter filter);

    /**
     * Add filter to the given filter list.
     * 
     * @param filter
     */
    public void addReportModelmessageFilter(ViewerFilter filter);

    /**
     * Remove filter from the given filter list.
     * 
     * @param filter
     */
    public void removeReportModelmessageFilter(ViewerFilter filter);

    /**
     * Add filter to the given filter list.
     * 
     * @param filter
     */
    public void addTestCaseModelmessageFilter(ViewerFilter filter);

    /**
     * Remove filter from the given filter list.
     * 
     * @param filter
     */
    public void removeTestCaseModelmessageFilter(ViewerFilter filter);

    /**
     * Add filter to the given filter list.
     * 
     * @param filter
     */
    public void addReportMetadataFilter(ViewerFilter filter);

    /**
     * Remove filter from the given filter list.
     * 
     * @param filter
     */
    public void removeReportMetadataFilter(ViewerFilter filter);

    /**
     * Add filter to the given filter list.
     * 
     * @param filter
     */
    public void addTestCaseMetadataFilter(ViewerFilter filter);

    /**
     * Remove filter from the given filter list.
     * 
     * @param filter
     */
    public void removeTestCaseMetadataFilter(ViewerFilter filter);

    /**
     * Add filter to the given filter list.
     * 
     * @param filter
     */
    public void addReportExplorerFilter(NamedViewerFilter filter);

    /**
     * Remove filter from the given filter list.
     * 
     * @param filter
     */
    public void removeReportExplorerFilter(NamedViewerFilter filter);
}
