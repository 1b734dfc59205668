/*
 * Supplies report-manager values for reports: a type label, the time formatted by TimeCalculator,
 * and the description. setDescription reloads the report in a new session of its connection, sets
 * the text and commits.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.adapter.workbench.ReportWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

public class ReportReportManagerAdapter extends ReportWorkbenchAdapter implements IReportManagerAdapter {

	public String getType(Object o) {
		// A collection report is labelled "Report Collection"; any other object, including a
		// report that is not a collection, gets its class's simple name.
		if (o instanceof Report && ((Report)o).isCollection())
			return "Report Collection";
		return o.getClass().getSimpleName();
	}

	public String getCreationTime(Object o) {
		Report r = (Report)o;
		return TimeCalculator.getTimeString(r.getTime());
	}

	public String getDescription(Object o) {
		Report r = (Report)o;
		return r.getDescription();
	}

	public void setDescription(Object o, String description) {
		Report r = (Report)o;
		DbSession session = r.getDbConnection().createSession();
		session.beginTransaction();
		r = r.reload(session);
		r.setDescription(description);
		session.commitTransaction();
	}

	
}
