/*
 * Supplies report-manager values for measure views: only the type, the runtime class's simple
 * name, is filled in; creation time and description are empty, and setDescription ignores its
 * input.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.manager.adapter.workbench.MeasureviewWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;

public class MeasureviewReportManagerAdapter extends MeasureviewWorkbenchAdapter implements IReportManagerAdapter {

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
