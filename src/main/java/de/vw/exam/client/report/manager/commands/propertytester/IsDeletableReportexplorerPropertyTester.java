/*
 * Answers isDeletableReportExplorer by looking only at the first selected element: a Measureview
 * or Attachment gives true, and anything else or an empty selection gives false.
 */
package de.vw.exam.client.report.manager.commands.propertytester;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Measureview;

import java.util.List;

public class IsDeletableReportexplorerPropertyTester extends
		BaseReportmanagerPropertyTester {

	private final static String IS_DELETABLE_REPORT_EXPLORER = "isDeletableReportExplorer";

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		
		if (IS_DELETABLE_REPORT_EXPLORER.equals(property)) {
			List<Object> selection = getSelectedEntities(receiver);
			if (selection == null || selection.isEmpty()) {
				return false;
			}
			Object target = selection.get(0);
			// Unlike the other deletion tester, this never calls the base checks, so neither READ
			// rights nor the exclusion list apply.
			if (target instanceof Measureview || target instanceof Attachment) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}
}
