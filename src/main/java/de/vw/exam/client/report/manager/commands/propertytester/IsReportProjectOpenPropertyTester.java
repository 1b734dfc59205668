/*
 * Answers isReportProjectOpen for a single report project receiver, not a list, by converting it
 * to its workspace project and returning whether that project is open.
 */
package de.vw.exam.client.report.manager.commands.propertytester;

import de.vw.exam.client.report.datamodel.project.IReportProject;

import org.eclipse.core.expressions.PropertyTester;

public class IsReportProjectOpenPropertyTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (receiver instanceof IReportProject && "isReportProjectOpen".equals(property)) {
			return ((IReportProject) receiver).convert().isOpen();
		} else {
			return false;
		}
	}
}
