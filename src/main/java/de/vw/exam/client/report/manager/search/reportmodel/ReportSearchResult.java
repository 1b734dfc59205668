/*
 * Holds the outcome of one report model search: the query that produced it, the matching entities
 * and whether the search was canceled. A caller fills it through either setElements overload.
 * After that, getElements exposes the stored array and getLabel turns the query label and the
 * match count into a sentence.
 */
package de.vw.exam.client.report.manager.search.reportmodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;

/**
 * Represents the Report Model Search Results.
 */
public class ReportSearchResult implements ISearchResult {

    /** The search query used to create this result set. */
    private final ISearchQuery query;

    private static final ReportModelEntity[] NO_ENTITIES = new ReportModelEntity[0];
    /**
     * Starts as the shared empty array, so getElements and getLabel work before any results are
     * set.
     */
    private ReportModelEntity[] elements = NO_ENTITIES;
    private boolean canceled = false;

    public ReportSearchResult(final ISearchQuery query) {
        this.query = query;
    }

    /**
     * Stores the given array as is. The list overload copies its list into a fresh array and
     * delegates here.
     */
    public void setElements(final ReportModelEntity[] newElements, final boolean newCanceled) {
        elements = newElements;
        canceled = newCanceled;
    }

    public void setElements(final List<ReportModelEntity> newElements, final boolean newCanceled) {
        setElements(newElements.toArray(new ReportModelEntity[newElements.size()]), newCanceled);
    }

    public Object[] getElements() {
        return elements;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getLabel() {
        // The choice pattern picks the wording by count. For example, query label Q with 3
        // elements yields "Q - 3 occurences in the model", and with 1 element yields "Q - used
        // once in the model". When the search was canceled, the counts are phrased as lower
        // bounds.
        String message = "{0} - {1,choice,0#not used anywhere|1#used once|1<{1,number,integer} occurences} in the model";

        if (canceled) {
            message = "{0} - {1,choice,0#|1#used at least once|1<at least {1,number,integer} occurences} in the model (query was canceled)";
        }

        message = MessageFormat.format(message, query.getLabel(), elements.length);

        return message;
    }

    @Override
    public ISearchQuery getQuery() {
        return query;
    }

    @Override
    public String getTooltip() {
        return "Tooltip";
    }

    @Override
    public void addListener(final ISearchResultListener l) {
    }
    
    @Override
    public void removeListener(final ISearchResultListener l) {
    }
    


}
