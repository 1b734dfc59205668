package de.vw.exam.client.report.manager.api.adapter;

import de.vw.exam.client.utilities.util.util.Api;

import org.eclipse.core.runtime.SubMonitor;

/**
 * Specific interface for database object nodes (Report Projects, Project, Report) in the Report Explorer
 *
 */
@Api
public interface IDatabaseManagerAdapter extends IReportExplorerAdapter {

	/**
	 * Moves an element to a new parent.
	 * @param element
	 * @param newParent
	 * @param monitor
	 */
	void move(Object element, Object newParent, SubMonitor monitor);

	/**
	 * Checks if an element can be moved to a new parent.
	 * @param element
	 * @param newParent
	 * @return true, if move is possible
	 */
	boolean canMove(final Object element, final Object newParent);

	/**
	 * Copies an element to a new parent.
	 * @param element
	 * @param newParent
	 * @param monitor
	 */
	void copy(Object element, Object newParent, SubMonitor monitor);

	/**
	 * Checks if an element can be copied to a new parent.
	 * @param element
	 * @param newParent
	 * @return true, if copy is possible
	 */
	boolean canCopy(final Object element, final Object newParent);

	/**
	 * Get the image key of a cut element.
	 * @param element
	 * @return the image key
	 */
	String getCutImageKey(final Object element);

}
