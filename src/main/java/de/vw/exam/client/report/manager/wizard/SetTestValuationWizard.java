/*
 * Applies one valuation and comment to every selected group, test or report and, through
 * recursion, to the groups and tests nested below them, writing a valuation history entry for each
 * test it changes. performFinish reads the page's values and passes them to save. save reloads
 * each selected item into one transaction and descends from setGroupValuation to setTestValuation,
 * and optionally to setSubtestValuation. After that transaction is closed, it recomputes the
 * affected groups through ValuationUpdater and drops the report statistics cache.
 */
package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.util.ConcurrentAccessException;
import de.vw.exam.client.report.datamodel.util.DataModelFactory;
import de.vw.exam.client.report.datamodel.util.ReportStatisticsCache;
import de.vw.exam.client.report.datamodel.util.ValuationUpdater;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;

public class SetTestValuationWizard extends AbstractReportmanagerWizard {

	/**
	 * Assigned in the constructor and again in addPages; the instance created in addPages is the
	 * one shown and read at finish.
	 */
	private SetTestValuationWizardPage page;

	private final IStructuredSelection selection;

	public SetTestValuationWizard(IStructuredSelection selection) {
		super();
		this.selection = selection;
		this.page = new SetTestValuationWizardPage("Set Test Valuation",
				selection);
		setWindowTitle("Test Valuation");

		// Produces "de.vw.exam.client.assistance.help.SetTestValuationWizard", which both the page
		// and the shell use as help context.
		helpID = new StringBuilder("de.vw.exam.client.assistance.help.")
				.append(this.getClass().getSimpleName()).toString();
	}

	@Override
	public void addPages() {
		setWindowTitle("Test Valuation");
		page = new SetTestValuationWizardPage("Set Test Valuation", selection);
		page.setHelp(helpID);
		addPage(page);
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		RCPTools.setExamHelp(this.getContainer().getShell(), helpID);
	}

	/**
	 * Returns true even when save has reported a concurrent-access error, so the wizard always
	 * closes.
	 */
	public boolean performFinish() {
		ValuationEnum valuation = page.getNewValuation();
		String comment = page.getValuationComment();
		boolean setSubtests = page.getSetSubtests();

		save(valuation, comment, setSubtests);

		return true;
	}

	private void save(ValuationEnum valuation, String comment,
			boolean setSubtests) {

		// Holds the ids of groups whose aggregated valuation must be recomputed after commit; as a
		// set it handles several selected tests of one group only once.
		Set<Long> idsOfGroupsToUpdate = new HashSet<Long>();
		// The first selected element must be a ReportModelEntity, and its connection serves every
		// selected item.
		DbSession session = ((ReportModelEntity) selection.getFirstElement())
				.getDbConnection().createSession();
		// With auto-close off, commit leaves the session open, and the finally block closes it
		// whether or not the loop throws.
		session.setAutoCloseAtCommit(false);
		try {

			session.beginTransaction();

			for (Object object : selection.toArray()) {

				if (object instanceof Grp) {
					Grp grp = (Grp) object;
					// Reloading attaches the group to this session so that the changes below are
					// written in this transaction.
					grp = grp.reload(session);
					grp.setValuation(valuation);
					setGroupValuation(session, grp, valuation, comment,
							setSubtests);
					// The group's own valuation is set directly, so only its parent needs
					// recomputing; a group without a parent adds nothing.
					if (grp.getParent() != null) {
						idsOfGroupsToUpdate.add(grp.getParent().getId());
					}
				} else if (object instanceof Test) {
					Test test = (Test) object;
					test = test.reload(session);
					setTestValuation(session, test, valuation, comment,
							setSubtests);
					idsOfGroupsToUpdate.add(test.getGrp().getId());
				} else if (object instanceof Report) {
					Report report = (Report) object;
					report = report.reload(session);

					// A report is handled through its root group, so the whole tree receives the
					// valuation, and the root itself is queued for recomputation.
					Grp root = ReportHome.getRootGroup(report);
					setGroupValuation(session, root, valuation, comment,
							setSubtests);
					idsOfGroupsToUpdate.add(root.getId());
				}
			}

			session.commitTransaction();
		} finally {
			session.close();
		}

		// Runs after the commit so the recomputation sees the saved values; an exception stops the
		// loop, leaving later ids unprocessed, while the committed changes remain.
		try {
			for (Long idOfGroupToUpdate : idsOfGroupsToUpdate) {
				ValuationUpdater.instance.updateGroupValuationRecursive(
						idOfGroupToUpdate, session.getDbConnection(), false);
			}
		} catch (ConcurrentAccessException e) {
			MessageDialog.openError(getShell(), "Error",
					"Gave up updating test valuations do to concurrent access. Please retry!");
			if (Log.tracer(this).isError()) {
				Log.logger(this).error(
						"Gave up updating test valuations do to concurrent access. Please retry!",
						e);
			}
		}

		// Dropped whether or not the recomputation succeeded, so statistics are rebuilt from the
		// new valuations.
		ReportStatisticsCache.getInstance().dropStatisticsCache();

	}

	/**
	 * Works depth first: the group, then each child group reloaded into the session, then each of
	 * its tests; the comment is stored only on tests and subtests, not on groups.
	 */
	private void setGroupValuation(DbSession session, Grp grp,
			ValuationEnum valuation, String comment, boolean setSubtests) {
		grp.setValuation(valuation);
		session.update(grp);
		for (Grp g : grp.getChildren()) {
			g = g.reload(session);
			setGroupValuation(session, g, valuation, comment, setSubtests);
		}

		for (Test t : grp.getTests()) {
			t = t.reload(session);
			setTestValuation(session, t, valuation, comment, setSubtests);
		}
	}

	private static void setTestValuation(DbSession session, Test test,
			ValuationEnum valuation, String comment, boolean setSubtests) {

		ValuationEnum oldValuation = test.getValuation();
		test.setValuation(valuation);
		test.setValuationComment(comment);
		String userName = session.getUserInfo().getName();
		// Passes null where setSubtestValuation passes the subtest; the entry records the test's
		// previous and new valuation and the session user's name.
		ValuationHistory newEntry = DataModelFactory.createValuationHistory(
				test, null, oldValuation, valuation, userName, comment, null);
		test.getHistory().add(newEntry);
		session.save(newEntry);
		if (setSubtests) {
			setSubtestValuation(session, test, valuation, userName, comment);
		}
	}

	/**
	 * Each subtest gets its own history entry with its previous valuation; the test's comment has
	 * just been set to the same comment by setTestValuation.
	 */
	private static void setSubtestValuation(DbSession session, Test test,
			ValuationEnum valuation, String userName, String comment) {
		for (Subtest subtest : test.getSubtests()) {
			ValuationHistory historyItem = DataModelFactory
					.createValuationHistory(test, subtest,
							subtest.getValuation(), valuation, userName, test
									.getValuationComment(), null);
			subtest.setValuationComment(comment);
			subtest.setValuation(valuation);
			session.save(historyItem);
		}

	}
}
