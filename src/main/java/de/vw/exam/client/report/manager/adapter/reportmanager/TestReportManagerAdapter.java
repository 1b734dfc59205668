/*
 * Supplies report-manager values for tests: the runtime class's simple name as type, the time
 * formatted by TimeCalculator, and the description. setDescription reloads the test in a new
 * session of its connection, sets the text and commits. AdminTestReportManagerAdapter reuses all
 * of this and changes only the icon.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.adapter.workbench.TestWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

public class TestReportManagerAdapter extends TestWorkbenchAdapter implements IReportManagerAdapter {

	public String getType(Object o) {
		return o.getClass().getSimpleName();
	}

	public String getCreationTime(Object o) {
		Test test = (Test)o;
		return TimeCalculator.getTimeString(test.getTime());
	}

	public String getDescription(Object o) {
		Test test = (Test)o;
		return test.getDescription();
	}

	public void setDescription(Object o, String description) {
		Test test = (Test)o;
		DbSession session = test.getDbConnection().createSession();
		session.beginTransaction();
		test = test.reload(session);
		test.setDescription(description);
		session.commitTransaction();
	}

}
