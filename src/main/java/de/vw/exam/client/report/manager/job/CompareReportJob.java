/*
 * Runs as a background Eclipse job that compares two reports group by group and test by test,
 * recording ReportDifferenceItem entries and the matching objects. run(IProgressMonitor) reloads
 * both reports through database sessions and finds each root group. It then walks both trees with
 * compareGroups, which recurses into child groups and calls compareTests for every group pair. If
 * nothing differs, an information dialog is shown. Otherwise the job can store a new ReportView
 * built from the matching objects, then schedules run() on the UI thread, which opens the compare
 * editor with the collected differences.
 */
package de.vw.exam.client.report.manager.job;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.compare.ReportDifferenceItem;
import de.vw.exam.client.report.manager.editors.CompareReportEditorInput;
import de.vw.exam.client.report.manager.filter.FilterHelper;
import de.vw.exam.client.report.manager.filter.view.ReportView;
import de.vw.exam.client.report.manager.filter.view.ReportViewFactory;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class CompareReportJob extends Job implements Runnable {

	// Datafields
	protected Report first;
	protected Report second;
	/**
	 * Groups and tests found equal on both sides, always the left-side instance; they become the
	 * filter entries of the generated ReportView.
	 */
	private final List<Object> filteredObjects = new ArrayList<Object>();
	/**
	 * Every mismatch found during the walk; handed to the compare editor input by run().
	 */
	protected final List<ReportDifferenceItem> differences = new ArrayList<ReportDifferenceItem>();
	
	/**
	 * Assigned only when the preference for creating a report view is enabled.
	 */
	private ReportView view;

	/**
	 * Create a new CompareReportJob
	 * 
	 * @param name
	 * 			  description of the task
	 * @param first
	 * 			  first report to compare
	 * @param second
	 * 			  second report to compare
	 * 
	 */
	public CompareReportJob(String name, Report first, Report second) {		
		super(name);
		this.first = first;
		this.second = second;
	}

	/*
	 * @see org.eclipse.core.internal.jobs.InternalJob#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IStatus rval = Status.OK_STATUS;
		// SubMonitor.convert also accepts a null monitor, so the progress calls below need no null
		// check.
		SubMonitor progress = SubMonitor.convert(monitor);
		
		progress.beginTask("Compare '" + this.first.getName() + "' with '" + this.second.getName() + "'",
				SubMonitor.UNKNOWN);
		progress.subTask("Comparing Reports...");
		// start comparing reports
		DbSession session1 = null;
		DbSession session2 = null;
		try {
			// Each session has auto flush at commit disabled and an open transaction; when both
			// reports share one connection a single session serves both, and the finally block
			// then commits it only once.
			session1 = this.first.getDbConnection().createSession();
			session1.setAutoFlushAtCommit(false);
			session1.beginTransaction();
			if (this.first.getDbConnection().equals(this.second.getDbConnection())){
				session2 = session1;
			} else {
				session2 = this.second.getDbConnection().createSession();
				session2.setAutoFlushAtCommit(false);
				session2.beginTransaction();
			}
			// The reports are replaced by instances reloaded through the open sessions, and all
			// groups and tests below are read from these.
			this.first = this.first.reload(session1);
			this.second = this.second.reload(session2);
			
			// get root grps (the last matching one wins)
			Grp leftRoot = null;
			Grp rightRoot = null;
			// A root is a group with no parent named root; if several match, the last in getGrps
			// order wins, and if either side has none nothing is compared and OK is returned
			// without any message.
			String rootName = "root";
			for (Object o : this.first.getGrps()) {
				Grp g = (Grp) o;
				if (g.getParent() == null
						&& g.getName().equals(rootName)) {
					leftRoot = g;
				}				
			}
			
			for (Object o : this.second.getGrps()) {
				Grp g = (Grp) o;
				if (g.getParent() == null
						&& g.getName().equals(rootName)) {
					rightRoot = g;
				}				
			}
			
			if (leftRoot != null && rightRoot != null) {

				// compareGroups fills differences and filteredObjects as side effects; the result
				// only chooses between the dialog and the editor.
				boolean equal = compareGroups(leftRoot, rightRoot);

				if (equal) {
					// show a dialog
					final Display display = PlatformUI.getWorkbench().getDisplay();
					// syncExec blocks the job thread until the modal dialog is closed.
					display.syncExec(new Runnable() {

						@Override
						public void run() {
							MessageDialog.openInformation(
									display.getActiveShell(),
									"Compare Reports",
									"The selected Reports are identical.");

						}
					});
				} else {
					// Cancellation is checked only between phases; the comparison itself runs to
					// completion once started.
					if (progress.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					
					// Create new views?
					Activator activator = Activator.getDefault();
					if (activator.getPreferenceStore().getBoolean("CompareCreateReportViewPreference")){
						
						progress.subTask("Creating Report View...");
						// Create new view for corresponding view settings		
						String fName = this.first.getName();
						String sName = this.second.getName();
						this.view = new ReportView();
						// The timestamp suffix keeps repeated comparisons of the same pair from
						// producing identical view names.
						this.view.setName("Compare " + fName + "<->" + sName + " - " + System.currentTimeMillis());
						String msg = "This view has been generated by the 'Compare Report' function.";
						this.view.setDescription("Compare '" + fName + "' with '" + sName + "'." + msg);
						// get all filtered entities and add them to view
						for (Object o : this.filteredObjects) {
							this.view.addFilteredEntity(ReportViewFactory.createFilterEntry(o));
						}

						// add the new view
						List<ReportView> views = FilterHelper.deserializeFromFile();
						views.add(this.view);			
						FilterHelper.serializeToFile(views);
						// notify listeners that the view configuration changed
						String key = "viewconfiguration";
						Activator.firePropertyChangeEvent(this, key, null, null);
						
						FilterHelper.saveSelectedView(this.view);
					}

					if (progress.isCanceled()) {
						return Status.CANCEL_STATUS;
					}

					// open Compare Report Editor
					final Display display = PlatformUI.getWorkbench().getDisplay();
					// asyncExec returns at once, so the finally block commits the sessions before
					// run() opens the editor with the reloaded reports.
					display.asyncExec(this);
				}
			}
		} finally {
			// commit the temporary opened session(s)
			if (session1 != null) {
				try {
					// Commits the second session first unless it is the same object as session1;
					// the nested finally still commits session1 if that commit throws.
					if (session2 != null && session1 != session2) {
						session2.commitTransaction();
					}
				} finally {
					session1.commitTransaction();
				}				
			} // -- session1
		}
		
		return rval;
	}

	/**
	 * Executes on the UI thread via asyncExec; a PartInitException is logged, not shown to the
	 * user.
	 */
	@Override
	public void run() {
		// open Compare Report Editor
		CompareReportEditorInput input = new CompareReportEditorInput(this.first, this.second, 
				this.differences);
		try {
			RCPTools.openEditor(input, "editor.report.compareReport.nonRestricted");
		} catch (PartInitException e) {
			Log.logger(this).error("Unable to open Compare Report Editor: " 
					+ e.getMessage(), e);
		}
	}
	
	/**
	 * Pairs the child groups of g1 and g2 by position, removing entries from the lists getChildren
	 * returns as it goes, and finally compares the tests of g1 and g2. compareTests is always
	 * called, even when rval is already false, so test differences are still recorded. Returns
	 * true only if all child pairs and the tests match.
	 */
	private boolean compareGroups(Grp g1, Grp g2) {
		boolean rval = true;
		List<Grp> firstGrps = g1.getChildren();
		List<Grp> secondGrps = g2.getChildren();
		// maxSize is fixed up front while a swap removes two entries per side in one pass, so
		// later passes can find both lists empty.
		int maxSize = Math.max(firstGrps.size(), secondGrps.size());
		Grp left = null;
		Grp right = null;
		Grp nextLeft = null;
		Grp nextRight = null;
		for (int i = 0; i < maxSize; i++) {
			if (firstGrps.size() != 0) {
				left = firstGrps.remove(0);
			} else {
				left = null;
			}
			if (secondGrps.size() != 0) {
				right = secondGrps.remove(0);
			} else {
				right = null;
			}

			// Reached when both lists run out before maxSize passes, for example after a swap; the
			// tests are compared here and the method ends early.
			if (left == null && right == null) {
				// no groups left on either side
				if (compareTests(g1, g2)
						&& rval) {
					return true;
				}
				return false;
			}else if (left == null) {
				// left side has no matching group!
				rval = false;				
				this.differences.add(new ReportDifferenceItem(null, right, "No matching group found on left side"));
				right = null;
			} else if (right == null) {
				// right side has no matching group!
				rval = false;
				this.differences.add(new ReportDifferenceItem(left, null, "No matching group found on right side"));
				left = null;
			} else if (left.getName().equals(right.getName())) {
				// groups match
				if (compareGroups(left, right)) {
					this.filteredObjects.add(left);
				} else {
					// differing groups are not added to the filtered objects
					rval = false;
				}
			} else {
				// match not found
				if (firstGrps.size() != 0) {
					// Peeks at the next unprocessed group on each side to detect neighbours that
					// changed places.
					nextLeft = firstGrps.get(0);
				}
				if (secondGrps.size() != 0) {
					nextRight = secondGrps.get(0);
				}
				// If right's next group also matches left, the pair is treated as swapped: both
				// crosswise pairs are compared and both peeked entries consumed. Example: children
				// A,B on the left and B,A on the right give A with A and B with B in the first
				// pass, and no difference is recorded for the order.
				if (nextLeft != null && nextLeft.getName().equals(right.getName())) {
					// maybe a switch of grps occurred	
					if (nextRight != null && left.getName().equals(nextRight.getName())) {
						// switch has occurred!
						if (compareGroups(left, nextRight)) {
							this.filteredObjects.add(left);
						} else {
							rval = false;
						}
						if (compareGroups(nextLeft, right)) {
							this.filteredObjects.add(nextLeft);
						} else {
							rval = false;
						}
						firstGrps.remove(0);
						secondGrps.remove(0);
						left = null;
						right = null;
						nextLeft = null;
						nextRight = null;
					} else {
						// switch has no nextRight!
						if (compareGroups(nextLeft, right)) {
							// left has no partner and is not added
							this.filteredObjects.add(nextLeft);
						}
						// Without a crosswise partner, left is reported as missing on the right,
						// and nextLeft is paired with right and consumed; rval stays false even
						// when that pair matches.
						rval = false;
						this.differences.add(new ReportDifferenceItem(left, null, 
								"No matching group found on right side"));
						firstGrps.remove(0);
						left = null;
						right = null;
						nextLeft = null;
						nextRight = null;
					}
				} else if (nextRight != null && left.getName().equals(nextRight.getName())) {
					// maybe a switch of grps occurred	
					// switch has no nextLeft!
					if (compareGroups(left, nextRight)) {
						this.filteredObjects.add(left);
					}
					// Mirror case: left matches right's next group, so right is reported as
					// missing on the left and nextRight is consumed.
					rval = false;
					this.differences.add(new ReportDifferenceItem(null, right, 
							"No matching group found on left side"));
					secondGrps.remove(0);
					left = null;
					right = null;
					nextLeft = null;
					nextRight = null;
				} else {
					// no switch has occurred! 
					rval = false;
					// Neither neighbour matches, so both current groups are reported as unmatched
					// and nothing else is consumed.
					this.differences.add(new ReportDifferenceItem(left, null, 
							"No matching group found on right side"));
					this.differences.add(new ReportDifferenceItem(null, right, 
							"No matching group found on left side"));
					left = null;
					right = null;
					nextLeft = null;
					nextRight = null;
				} // if (nextLeft.equals(right))...
				
			} // if (left.getName().equals(right.getName()))

		} // for
		
		// compare the tests once all child groups have been processed
		if (compareTests(g1, g2) && rval) {
			return true;
		}
		return false;
	}

	/**
	 * Groups each side's tests by test case ID, taking IDs in order of first appearance on the
	 * left, and compares group against group; tests are removed from the lists getTests returns as
	 * they are handled. rval starts false when the total counts differ, e.g. 3 tests against 2.
	 */
	private boolean compareTests(Grp g1, Grp g2) {
		List<Test> firstTests = g1.getTests();
		List<Test> secondTests = g2.getTests();
		boolean rval = (firstTests.size() == secondTests.size());

		// group current tests by their IDs!
		List<Test> left = new ArrayList<Test>();
		List<Test> right = new ArrayList<Test>();	
		while (!firstTests.isEmpty()) {
			String testcaseID = firstTests.get(0).getTestCaseId();
			for (Test t : firstTests) {
				if (t.getTestCaseId().equals(testcaseID)) {
					left.add(t);
				}
			}
			for (Test t : secondTests) {
				if (t.getTestCaseId().equals(testcaseID)) {
					right.add(t);
				}
			}
			// removeAll drops every test just grouped; since the first test always lands in left,
			// each pass shrinks firstTests and the loop ends.
			firstTests.removeAll(left);
			secondTests.removeAll(right);
			//------------------------------
			// left.size() + right.size() > 0 !
			//------------------------------
			if (left.size() != right.size()) {
				// Example: ID X twice on the left and once on the right gives one difference on
				// the group pair listing all three tests, and these tests are not compared one by
				// one.
				rval = false;
				ReportDifferenceItem diff = new ReportDifferenceItem(g1, g2, "Different number of Testcases with ID '" + testcaseID + "'");
				this.differences.add(diff);
				diff.setAdditionalInfo(testcaseID);
				for (Test t : left) {
					diff.addLeftChild(t);
				}
				for (Test t : right) {
					diff.addRightChild(t);
				}
				left.clear();
				right.clear();
				continue;
			}

			// the same number of Testcases found for the current testcaseID
			boolean equal = true;
			// Tests sharing an ID are paired by their position in list order.
			for (int i = 0; i < left.size(); i++) {
				Test t1 = left.get(i);
				Test t2 = right.get(i);				
				if (t1.getSubtests().size() != t2.getSubtests().size()) {
					equal = false;
					String msg = "Different number of Subtests for current Testcase with ID '";
					ReportDifferenceItem diff = new ReportDifferenceItem(t1, t2, msg + t1.getTestCaseId() + "'");
					this.differences.add(diff);
					for (Subtest sub : t1.getSubtests()) {
						diff.addLeftChild(sub);
					}
					for (Subtest sub : t2.getSubtests()) {
						diff.addRightChild(sub);
					}
				} else {
					// Final check whether compare by OK/NOK
					String leftVal = getSubtestValuation(t1);
					// Equal subtest counts still differ if the valuation sequences differ; either
					// kind of mismatch yields one difference item listing both tests' subtests.
					String rightVal = getSubtestValuation(t2);
					if (!leftVal.equals(rightVal)) {
						equal = false;
						String msg = "Different Subtest valuation for current Testcase with ID '";
						ReportDifferenceItem diff = new ReportDifferenceItem(t1, t2, msg + t1.getTestCaseId() + "'");
						this.differences.add(diff);
						for (Subtest sub : t1.getSubtests()) {
							diff.addLeftChild(sub);
						}
						for (Subtest sub : t2.getSubtests()) {
							diff.addRightChild(sub);
						}						
					} 
				}
			} // for number of Tests for this testcaseID
			
			// Only when every pair for this ID matches are the left tests recorded as matching.
			if (equal) {
				for (Test t : left) {
					this.filteredObjects.add(t);
				}
			} else {
				rval = false;
			}
			
			left.clear();
			right.clear();

		} // while... all testcaseIDs grouped!
		
		// remaining testcaseIDs exist only on the right side
		if (!secondTests.isEmpty()) {
			// Remaining tests have IDs absent on the left; each such ID gets one difference
			// holding only right-side tests. rval is already false here, because either a shared
			// ID differed in count or the right side has more tests in total.
			while (!secondTests.isEmpty()) {
				left.clear();
				right.clear();
				String testcaseID = secondTests.get(0).getTestCaseId();
				for (Test t : secondTests) {
					if (t.getTestCaseId().equals(testcaseID)) {
						right.add(t);
					}
				}
				secondTests.removeAll(right);
				ReportDifferenceItem diff = new ReportDifferenceItem(g1, g2,
						"Different number of Testcases with ID " + testcaseID);
				this.differences.add(diff);
				diff.setAdditionalInfo(testcaseID);
				for (Test t : right) {
					diff.addRightChild(t);
				}					
			}
		}
			
		return rval;
	}


	/**
	 * Joins each subtest's valuation ordinal into a string, so two tests are equal only with the
	 * same valuations in the same order; e.g. ordinals 0, 1, 0 give 010.
	 */
	private static String getSubtestValuation(Test test) {
		StringBuilder builder = new StringBuilder();
		for (Subtest sub : test.getSubtests()) {
			builder.append(sub.getValuation().ordinal());
		}
		return builder.toString();
	}	

}
