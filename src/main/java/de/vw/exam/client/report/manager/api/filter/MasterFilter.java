/*
 * Combines several JFace viewer filters into one, showing an element only when every held filter
 * selects it. Filters can be added without duplicates, replaced, removed or cleared, and select
 * checks them in insertion order. An empty list lets every element through.
 */
package de.vw.exam.client.report.manager.api.filter;

import de.vw.exam.client.utilities.util.util.Api;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 *
 * This class provides the capability of holding an array of View filters and
 * applies all the filters on the choosen element.
 *
 */
@Api
public class MasterFilter extends ViewerFilter
{
    /**
     * setFilter and resetFilters assign a new list, so a list taken earlier from getFilters stops
     * reflecting later changes.
     */
    protected List<ViewerFilter> filters = new ArrayList<ViewerFilter>();

    /*
     * (non-Javadoc)
     * @seeorg.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object,
     * java.lang.Object)
     */
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element)
    {
        for (ViewerFilter filter : this.filters)
        {
            if (!filter.select(viewer, parentElement, element))
            {
                // The first rejecting filter ends the check, so later filters are not consulted.
                return false;
            }
        }
        return true;
    }

    public void addFilter(ViewerFilter filter)
    {
        // The duplicate check uses the filter's equals, so adding the same filter twice keeps one
        // entry.
        if (this.filters.contains(filter) == false)
        {
            this.filters.add(filter);
        }
    }

    public void setFilter(ViewerFilter filter)
    {
        this.filters = new ArrayList<ViewerFilter>();
        this.filters.add(filter);
    }

    public void resetFilters()
    {
        this.filters = new ArrayList<ViewerFilter>();
    }

    public void removeFilter(ViewerFilter filter)
    {
        this.filters.remove(filter);
    }

    public List<ViewerFilter> getFilters()
    {
        // Returns the live list, so changes made through it take effect in select directly.
        return this.filters;
    }

    public boolean isFilterSet()
    {
        if (this.filters.size() != 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public int getFilterSize()
    {
        return this.filters.size();
    }
}
