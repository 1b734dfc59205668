/*
 * Supplies report-manager values for projects: the runtime class's simple name as type, no
 * creation time, and the project's description. setDescription writes new text through a new
 * session of the project's connection.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.manager.adapter.workbench.ProjectWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;

public class ProjectReportManagerAdapter extends ProjectWorkbenchAdapter implements IReportManagerAdapter {

	public String getType(Object o) {
		return o.getClass().getSimpleName();
	}

	public String getCreationTime(Object o) {
		return "";
	}

	public String getDescription(Object o) {
		Project p = (Project)o;
		return p.getDescription();
	}

	public void setDescription(Object o, String description) {
		Project p = (Project)o;
		DbSession session = p.getDbConnection().createSession();
		session.beginTransaction();
		// Reloading puts the project into this session, so the change is written when the
		// transaction commits.
		p = p.reload(session);
		p.setDescription(description);
		session.commitTransaction();
	}

}
