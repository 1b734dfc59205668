package de.vw.exam.client.report.manager.job;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Scheduling rule to avoid concurrent Copy, Move and Delete Operation on the
 * Models.
 */
public class ReportmanagerRefactoringJobRule implements ISchedulingRule {

	/**
	 * @see org.eclipse.core.runtime.jobs.ISchedulingRule#contains(org.eclipse.core.runtime.jobs.ISchedulingRule)
	 */
	@Override
    public boolean contains(final ISchedulingRule rule) {
	    // Every instance contains and conflicts with every other, so jobs using any instance of
	    // this rule run strictly one after another.
	    if (rule instanceof ReportmanagerRefactoringJobRule)
	    	return true;
	    return false;
    }

	/**
	 * @see org.eclipse.core.runtime.jobs.ISchedulingRule#isConflicting(org.eclipse.core.runtime.jobs.ISchedulingRule)
	 */
	@Override
    public boolean isConflicting(final ISchedulingRule rule) {
		if (rule instanceof ReportmanagerRefactoringJobRule)
	    	return true;
	    return false;
    }
}
