/*
 * Supplies report-manager values for subtests: the runtime class's simple name as type and the
 * subtest's time formatted by TimeCalculator. The description is always empty and setDescription
 * ignores its input, so subtests show no editable text.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.manager.adapter.workbench.SubtestWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

public class SubtestReportManagerAdapter extends SubtestWorkbenchAdapter implements IReportManagerAdapter {

	public String getType(Object o) {
		return o.getClass().getSimpleName();
	}

	public String getCreationTime(Object o) {
		Subtest s = (Subtest)o;
		return TimeCalculator.getTimeString(s.getTime());
	}

	public String getDescription(Object o) {
		return "";
	}

	public void setDescription(Object o, String description) {

	}

}
