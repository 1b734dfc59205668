package de.vw.exam.client.report.manager.api.filter;

import de.vw.exam.client.utilities.util.util.Api;

/**
 * All {@linkplain ITextFilter} classes have to implement this interface to be generic applied to the model messages for filtering.
 * 
 */
@Api
public interface ITextFilter
{
	/**
	 * This method is used to perform the filtering
	 * on the specified message, that is meant to be displayed
	 * 
	 * @param message
	 * @return
	 * 			the filtered message
	 */
	public String filter(String message);
}
