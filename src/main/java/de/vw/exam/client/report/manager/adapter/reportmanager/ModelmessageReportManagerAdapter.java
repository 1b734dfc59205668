/*
 * Supplies report-manager values for model messages: their own icon, the runtime class's simple
 * name as type, the time formatted by TimeCalculator, and the description. setDescription reloads
 * the message in a new session of its connection and commits the new text.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.manager.adapter.workbench.ModelmessageWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

public class ModelmessageReportManagerAdapter extends ModelmessageWorkbenchAdapter implements IReportManagerAdapter {

	@Override
	public String getImageKey(Object o) {
		return "icons/obj16/modelmessage.gif";
	}

	public String getType(Object o) {
		return o.getClass().getSimpleName();
	}

	public String getCreationTime(Object o) {
		Modelmessage modelmessage = (Modelmessage)o;
		return TimeCalculator.getTimeString(modelmessage.getTime());
	}

	public String getDescription(Object o) {
		Modelmessage modelmessage = (Modelmessage)o;
		return modelmessage.getDescription();
	}

	public void setDescription(Object o, String description) {
		Modelmessage modelmessage = (Modelmessage)o;
		DbSession session = modelmessage.getDbConnection().createSession();
		// Automatic close at commit is switched off, so the session is closed only in finally,
		// after both a successful and a failed commit.
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			modelmessage = modelmessage.reload(session);
			modelmessage.setDescription(description);
		    session.commitTransaction();
		} finally {
			session.close();
		}
	}

}
