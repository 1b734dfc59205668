package de.vw.exam.client.report.manager.api.filter;

import de.vw.exam.client.utilities.util.util.Api;

import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This is an extension to the ViewerFilter class which enables an element viewer filter to have a name.
 * 
 */
@Api
public abstract class NamedViewerFilter extends ViewerFilter
{
	/**
	 * This method has to return the name of the filter.
	 * 
	 * @return
	 * 			the name of the filter
	 */
	abstract public String getName();
}
