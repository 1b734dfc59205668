/*
 * Answers isDeletable from the first selected element. A report project is deletable without
 * further checks, a ReportModelEntity must pass the base tester's rights and type checks, and
 * anything else is not deletable.
 */
package de.vw.exam.client.report.manager.commands.propertytester;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;

import java.util.List;

public class IsDeletablePropertyTester extends BaseReportmanagerPropertyTester {

	private static final String IS_DELETABLE = "isDeletable";

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		
		if (IS_DELETABLE.equals(property)) {
			List<Object> selection = getSelectedEntities(receiver);
			if (selection == null || selection.isEmpty()) {
				return false;
			}
			Object target = selection.get(0);
			// This branch returns before the base checks, so neither READ rights nor the rest of
			// the selection are examined for report projects.
			if (target instanceof IReportProject) {
				return true;
			} else if (target instanceof ReportModelEntity) {
				return super.test(receiver, property, args, expectedValue);
			}
			return false;
		}
		return false;
	}
}
