package de.vw.exam.client.report.manager.adapter.database;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.adapter.reportexplorer.ReportReportExplorerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IDatabaseManagerAdapter;

import org.eclipse.core.runtime.SubMonitor;

/**
 * An <code>ReportDatabaseManagerAdapter</code> for report entities. Reports
 * cannot be the target of move and copy operations.
 * 
 */
public class ReportDatabaseManagerAdapter extends ReportReportExplorerAdapter implements IDatabaseManagerAdapter {

	/**
	 * {@link IDatabaseManagerAdapter#canMove(Object, Object)}.
	 */
	public boolean canMove(Object destination, Object source) {
		// A report is never a drop target, so move and copy onto it are always refused. The move
		// and copy methods below do nothing.
		return false;
	}

	/**
	 * {@link IDatabaseManagerAdapter#canCopy(Object, Object)}.
	 */
	public boolean canCopy(Object destination, Object source) {
		return false;
	}

	/**
	 * {@link IDatabaseManagerAdapter#move(Object, Object, SubMonitor)}.
	 */
	public void move(Object item, Object child, SubMonitor progress) {
	}

	/**
	 * {@link IDatabaseManagerAdapter#copy(Object, Object, SubMonitor)}.
	 */
	public void copy(Object item, Object child, SubMonitor progress) {
	}

	/**
	 * {@link IDatabaseManagerAdapter#getCutImageKey(Object)}.
	 */
	@Override
	public String getCutImageKey(Object object) {
		// Report collections get their own cut icon. Any other object, including non-reports, gets
		// the plain report icon.
		if (object instanceof Report && ((Report) object).isCollection()) {
			return "icons/obj16/report_collection_cut.gif";
		} else {
			return "icons/obj16/dbReport_cut.gif";
		}

	}
}
