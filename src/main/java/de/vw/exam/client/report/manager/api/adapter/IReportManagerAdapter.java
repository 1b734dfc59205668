package de.vw.exam.client.report.manager.api.adapter;

import de.vw.exam.client.utilities.util.util.Api;

import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * General interface for Report Manager Model Browser view nodes
 *
 */
@Api
public interface IReportManagerAdapter extends IWorkbenchAdapter {

	/**
	 * Get the image key representing an element.
	 * @param element
	 * @return the image key
	 */
	String getImageKey(final Object element);

	/**
	 * Get the human readable type of an element.
	 * @param element
	 * @return the type string
	 */
	String getType(final Object element);

	/**
	 * Get the (formatted) creation time of an element.
	 * @param element
	 * @return the formatted creation time
	 */
	String getCreationTime(final Object element);

	/**
	 * Get the (formatted) description of an element.
	 * @param element
	 * @return the description
	 */
	String getDescription(final Object element);

	/**
	 * Set the description of an element.
	 * When the element doesn't support a description, do nothing.
	 * @param element
	 * @param description
	 */
	void setDescription(final Object element, final String description);

}
