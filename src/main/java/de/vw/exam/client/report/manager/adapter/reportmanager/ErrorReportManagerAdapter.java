/*
 * Supplies report-manager values for errors: an error icon, the runtime class's simple name as
 * type, the error's time formatted by TimeCalculator, and its description. setDescription writes
 * new text through a fresh database session of the error's own connection.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.datamodel.Error;
import de.vw.exam.client.report.manager.adapter.workbench.ErrorWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

public class ErrorReportManagerAdapter extends ErrorWorkbenchAdapter implements IReportManagerAdapter {

	@Override
	public String getImageKey(Object o) {
		return "icons/obj16/error.gif";
	}
	
	public String getType(Object o) {
		return o.getClass().getSimpleName();
	}

	public String getCreationTime(Object o) {
		Error error = (Error)o;
		return TimeCalculator.getTimeString(error.getTime());
	}

	public String getDescription(Object o) {
		Error error = (Error)o;
		return error.getDescription();
	}

	public void setDescription(Object o, String description) {
		Error error = (Error)o;
		DbSession session = error.getDbConnection().createSession();
		// With automatic close at commit switched off, the finally block is the one place the
		// session closes, whether the commit succeeds or throws.
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			// The error is reloaded into this session so that the change is made on an instance
			// the session tracks and is written at commit.
			error = error.reload(session);
			error.setDescription(description);
			session.commitTransaction();
		} finally {
			session.close();
		}
	}

	
	
}
