/*
 * Casts every argument to ReportSearchResult and forwards children, image and label to it. It
 * therefore has to be registered only for that type, since any other object raises a
 * ClassCastException.
 */
package de.vw.exam.client.report.manager.search.reportmodel;

import de.vw.exam.client.common.adapter.IFilteredWorkbenchAdapter;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Workbench adapter of a {@link ReportSearchResult}: its children are the hits of the search,
 * its label the result's label.
 */
public class ReportSearchResultWorkbenchAdapter implements IFilteredWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        return ((ReportSearchResult) o).getElements();
    }

    @Override
    public ImageDescriptor getImageDescriptor(final Object object) {
        return ((ReportSearchResult) object).getImageDescriptor();
    }

    @Override
    public String getLabel(final Object o) {
        return ((ReportSearchResult) o).getLabel();
    }

    @Override
    public Object getParent(final Object o) {
        // No parent is reported, so the search result stands as a root wherever this adapter is
        // used.
        return null;
    }
}
