/*
 * Serializes jobs carrying this rule: any two instances of exactly this class conflict, so such
 * jobs never run concurrently.
 */
package de.vw.exam.client.report.manager.export.pdf;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class ExportPDFReportSchedulingRule implements ISchedulingRule {

	public ExportPDFReportSchedulingRule() {
	}

	@Override
	public boolean contains(final ISchedulingRule rule) {
		if (rule.getClass() == this.getClass()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isConflicting(final ISchedulingRule rule) {
		// Exact class comparison, so subclass instances never match.
		if (rule.getClass() == this.getClass()) {
			return true;
		}
		return false;
	}

}
