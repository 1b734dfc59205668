/*
 * Supplies report-manager values for measure data: the runtime class's simple name as type, the
 * time formatted by TimeCalculator, and the description. setDescription opens a session on the
 * object's connection, reloads the object there, sets the text and commits.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.manager.adapter.workbench.MeasuredataWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

public class MeasuredataReportManagerAdapter extends MeasuredataWorkbenchAdapter implements IReportManagerAdapter {

	public String getType(Object o) {
		return o.getClass().getSimpleName();
	}

	public String getCreationTime(Object o) {
		Measuredata md = (Measuredata)o;
		return TimeCalculator.getTimeString(md.getTime());
	}

	public String getDescription(Object o) {
		Measuredata md = (Measuredata)o;
		return md.getDescription();
	}

	public void setDescription(Object o, String description) {
		Measuredata md = (Measuredata)o;
		DbSession session = md.getDbConnection().createSession();
		session.beginTransaction();
		// Reloading binds the object to this session, so the setter's change is what the commit
		// writes.
		md = md.reload(session);
		md.setDescription(description);
		session.commitTransaction();
	}

}
