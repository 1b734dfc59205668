/*
 * Supplies report-manager values for signal systems: the type is the runtime class's simple name,
 * creation time and description are empty strings, and setDescription ignores its input.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.manager.adapter.workbench.SignalsystemWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;

public class SignalsystemReportManagerAdapter extends SignalsystemWorkbenchAdapter implements IReportManagerAdapter {

	public String getType(Object o) {
		return o.getClass().getSimpleName();
	}

	public String getCreationTime(Object o) {
		return "";
	}

	public String getDescription(Object o) {
		return "";
	}

	public void setDescription(Object o, String description) {
	
	}

}
