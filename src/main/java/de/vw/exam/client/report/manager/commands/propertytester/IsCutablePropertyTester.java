/*
 * Answers the isCutable property with the same rule as the copy tester: the first element must be
 * a Project or Report, and the base checks decide the rest.
 */
package de.vw.exam.client.report.manager.commands.propertytester;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;

import java.util.List;

public class IsCutablePropertyTester extends BaseReportmanagerPropertyTester {

	private static final String IS_CUTABLE = "isCutable";

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		
		if (IS_CUTABLE.equals(property)) {
			List<Object> selection = getSelectedEntities(receiver);
			if (selection == null || selection.isEmpty()) {
				return false;
			}
			Object target = selection.get(0);
			// Later elements in the selection may be of any type not on the base exclusion list,
			// because only the first element is tested here.
			if (!(target instanceof Project) && !(target instanceof Report)) {
				return false;
			}
			return super.test(receiver, property, args, expectedValue);
		}
		return false;
	}
}
