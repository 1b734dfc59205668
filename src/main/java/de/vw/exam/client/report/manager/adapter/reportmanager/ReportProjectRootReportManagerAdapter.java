/*
 * Supplies report-manager values for the report-project root: the runtime class's simple name as
 * type, empty creation time, description and image key, and a setDescription that ignores its
 * input.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.manager.adapter.workbench.ReportProjectRootWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;

public class ReportProjectRootReportManagerAdapter extends ReportProjectRootWorkbenchAdapter implements IReportManagerAdapter {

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

	public String getImageKey(Object o) {
		return "";
	}
}
