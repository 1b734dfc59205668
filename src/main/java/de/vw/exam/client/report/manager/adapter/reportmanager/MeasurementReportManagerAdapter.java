/*
 * Supplies report-manager values for measurements: the runtime class's simple name as type, the
 * time formatted by TimeCalculator, and the description. setDescription reloads the measurement in
 * a new session, sets the text and commits.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.manager.adapter.workbench.MeasurementWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

public class MeasurementReportManagerAdapter extends MeasurementWorkbenchAdapter implements IReportManagerAdapter {

	public String getType(Object o) {
		return o.getClass().getSimpleName();
	}

	public String getCreationTime(Object o) {
		Measurement m = (Measurement)o;
		return TimeCalculator.getTimeString(m.getTime());
	}

	public String getDescription(Object o) {
		Measurement m = (Measurement)o;
		return m.getDescription();
	}

	public void setDescription(Object o, String description) {
		Measurement m = (Measurement)o;
		DbSession session = m.getDbConnection().createSession();
		
		try {
			session.beginTransaction();
			m = m.reload(session);
			m.setDescription(description);
			session.commitTransaction();
		} finally {
			// If beginning, reloading or committing throws, the transaction is still open and is
			// rolled back here; after a successful commit the check is false and nothing happens.
			if(session.isInsideTransaction()) {
				session.rollbackTransaction();
			}
		}
	}

}
