/*
 * Answers isDeleteEnabled from a boolean plugin preference, provided the receiver is a non-empty
 * list.
 */
package de.vw.exam.client.report.manager.commands.propertytester;

import de.vw.exam.client.report.manager.internal.Activator;

import java.util.List;

public class IsDeleteEnabledPropertyTester extends BaseReportmanagerPropertyTester {

	private final static String IS_DELETE_ENABLED = "isDeleteEnabled";

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {

		if (IS_DELETE_ENABLED.equals(property)) {
			List<Object> selection = getSelectedEntities(receiver);
			if (selection == null || selection.isEmpty()) {
				return false;
			}
			// Element types and rights are not examined, and the preference is read on each
			// evaluation, so a changed value is seen by the next test.
			return Activator
					.getDefault()
					.getPreferenceStore()
					.getBoolean(
							"SearchViewDeleteEnabledPreference");
		} else {
			return false;
		}
	}
}
