/*
 * Supplies report-manager values for groups: the runtime class's simple name as type, the group's
 * time formatted by TimeCalculator, and its description. Both reading and writing the description
 * reload the group in a new session of its database connection, so the value always comes from, or
 * goes to, the database rather than the cached object.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.manager.adapter.workbench.GroupWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

public class GroupReportManagerAdapter extends GroupWorkbenchAdapter implements IReportManagerAdapter {

	public String getType(Object o ) {
		return o.getClass().getSimpleName();
	}

	public String getCreationTime(Object o) {
		Grp g = (Grp)o;
		return TimeCalculator.getTimeString(g.getTime());
	}

	public String getDescription(Object o) {
		Grp g = (Grp)o;
		DbSession session = g.getDbConnection().createSession();
		// Flushing at commit is switched off because this path only reads; the commit in finally
		// ends the transaction after the value has been taken.
		session.setAutoFlushAtCommit(false);
		try {
			session.beginTransaction();
			g = g.reload(session);
			String description = g.getDescription();
			return description;
		} finally {
			session.commitTransaction();
		}
	}

	public void setDescription(Object o, String description) {
		Grp g = (Grp)o;
		DbSession session = g.getDbConnection().createSession();
		// Closing is left to the finally block, which runs whether the commit succeeds or throws.
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			g = g.reload(session);
			g.setDescription(description);
			session.commitTransaction();
		} finally {
			session.close();
		}
	}

}
