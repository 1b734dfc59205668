package de.vw.exam.client.report.manager.api.adapter;

import de.vw.exam.client.utilities.util.util.Api;

/**
 * Specific interface for database object nodes (Report Projects, Project, Report) in the Report Explorer
 *
 */
@Api
public interface IReportExplorerAdapter extends IReportManagerAdapter {

	/**
	 * Delete an element.
	 * @param element
	 */
	void delete(Object element);

	/**
	 * Check if an element can be renamed with the specified name.
	 * @param element
	 * @param name
	 * @return true, if rename is possible
	 */
	boolean canRename(final Object element, final String name);

	/**
	 * Rename an element.
	 * @param element
	 * @param newName
	 */
	void rename(Object element, String newName);
}
