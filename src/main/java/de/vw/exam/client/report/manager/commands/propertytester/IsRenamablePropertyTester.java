/*
 * Answers isRenamable only for a selection of exactly one element. A report project is renamable
 * outright, while a Project, Report, Attachment, Signalsystem or Measureview must still pass the
 * base tester's rights and type checks.
 */
package de.vw.exam.client.report.manager.commands.propertytester;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.project.IReportProject;

import java.util.List;

public class IsRenamablePropertyTester extends BaseReportmanagerPropertyTester {

	private static final String IS_RENAMABLE = "isRenamable";

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		
		if (IS_RENAMABLE.equals(property)) {
			List<Object> selection = getSelectedEntities(receiver);
			// Multi-selections are rejected here, unlike the copy, cut and delete testers, which
			// accept any non-empty list.
			if (selection == null || selection.size() !=1 ) {
				return false;
			}
			Object obj = selection.get(0);
			if (obj instanceof IReportProject) {
				return true;
			} else {
				if (obj instanceof Project || obj instanceof Report) {
					return super.test(receiver, property, args, expectedValue);
				} else if (obj instanceof Attachment || obj instanceof Signalsystem || obj instanceof Measureview) {
					return super.test(receiver, property, args, expectedValue);
				}
			}
		}
		return false;
	}
}
