package de.vw.exam.client.report.manager.api.links;

import de.vw.exam.client.utilities.util.util.Api;

/**
 * If a programmatic reaction on links is needed this interface has to be implemented.
 * 
 */
@Api
public interface ILinkLocationListener
{
	/**
	 * Called when a link is activated.
	 * 
	 * @param location
	 */
	public void linkActivated(String location);
}
