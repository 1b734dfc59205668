/*
 * Dynamic menu contribution that adds a "Compare with..." submenu listing other runs of the
 * selected test's test case, each as a CompareTestAction. It follows the selection provider to
 * track the selected test and its report, and the plug-in preferences for the time range in days
 * and the result limit. Matches are queried once per test id and cached. The cache is cleared when
 * the selection moves to another report or either preference changes. fill rebuilds the submenu
 * only when dirty, which the menu listener sets before each show, and dispose removes both
 * listeners.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class CompareTestContributionItem extends ContributionItem implements ISelectionChangedListener,
		IPropertyChangeListener
{
	/**
	 * Submenu actions cached per selected test id.
	 */
	private final Map<Long, List<IAction>> tests = new HashMap<Long, List<IAction>>(1);
	private Test origTest;
	private Report report = null;
	private long timeRange;
	private int maxResults;
	private final IWorkbenchWindow window;
	private final ISelectionProvider selectionProvider;

	public CompareTestContributionItem(IWorkbenchWindow window, ISelectionProvider selectionProvider, String id)
	{
		super(id);
		this.selectionProvider = selectionProvider;
		this.selectionProvider.addSelectionChangedListener(this);
		this.window = window;
		// The preference is in days and is converted to milliseconds: a value of 3 gives
		// 86,400,000 × 3 = 259,200,000. The day factor is computed in int and widened to long by
		// the multiplication with getLong.
		this.timeRange = 1000 * 60 * 60 * 24 * Activator.getDefault().getPreferenceStore().getLong("CompareTimeRangePreference");
		this.maxResults = Activator.getDefault().getPreferenceStore().getInt("CompareMaxResultsPreference");
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);
	}

	/**
	 * Remember whether this manager has been marked dirty.
	 */
	protected boolean dirty  = true;

	@Override
	public boolean isDirty()
	{
		return dirty;
	}

	@Override
	public boolean isDynamic()
	{
		return true;
	}

	/**
	 * Attached to the parent menu in fill; setting dirty before each show makes the next fill
	 * rebuild the submenu for the current selection.
	 */
	private final IMenuListener menuListener = new IMenuListener() {
		@Override
		public void menuAboutToShow(IMenuManager manager) {
			// Force the update because we know that the visual (non-dynamic)
			// items are about to be computed.
			manager.markDirty();
			dirty = true;
		}
	};
	
	
	private void fillMenu(IMenuManager innerMgr)
	{
		// A fresh submenu and two separators are inserted before the "exp" group each time this
		// runs; the submenu is added even when no comparable test exists, and then stays empty.
		IMenuManager compareItems = new MenuManager("&Compare with... ");
		// Insert before the "exp" group.
		innerMgr.insertBefore("exp", new Separator()); //$NON-NLS-1$
		innerMgr.insertBefore("exp", compareItems); //$NON-NLS-1$
		innerMgr.insertBefore("exp", new Separator()); //$NON-NLS-1$
		// No selected test, or one without a test case id, leaves the submenu empty.
		if (origTest == null || origTest.getTestCaseId() == null || origTest.getTestCaseId().equals("")){
			return;
		}
		List<IAction> actions;
		// Cached actions for this test id are reused; otherwise the database is queried once and
		// the result is cached.
		if (tests.containsKey(origTest.getId()))
		{
			actions = tests.get(origTest.getId());
		}
		else
		{
			actions = getActions();
			tests.put(origTest.getId(), actions);
		}
		
		for (IAction action : actions)
		{
			compareItems.add(action);
		}
	}
	
	private List<IAction> getActions()
	{
		DbSession session = origTest.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false); // do not auto flush!
		
		List<Test>result = new ArrayList<Test>();
		
		try
		{
			session.beginTransaction();
			// origTest is replaced by the instance reloaded in this session, and the actions built
			// below hold that instance.
			origTest = (Test)origTest.reload(session);  // lazy loading accross session not possible
			Criteria crit = session.createCriteria(Test.class);
			crit.add(Restrictions.ne("id", origTest.getId())); //only unequal ones
			crit.add(Restrictions.eq("testCaseId", origTest.getTestCaseId())); // only for same test cases
			
			long time = origTest.getTimeLongValue();
			// Example: a test at time 1,000,000,000 with a range of 86,400,000 matches times from
			// 913,600,000 to 1,086,400,000, both ends included.
			crit.add(Restrictions.between("timeLongValue", time - timeRange, time + timeRange)); // only in time range
			
			// At most maxResults tests are returned, newest first.
			crit.setMaxResults(maxResults);
			crit.addOrder(Order.desc("timeLongValue"));
			result = (List<Test>)crit.list();
		}
		finally
		{	
			session.commitTransaction();	
		}
		
		List<IAction> actions = new ArrayList<IAction>();
		for (Test t: result)
		{
			actions.add(new CompareTestAction(window, origTest, t));
		}
		
		return actions;
	}

	@Override
	public void fill(Menu menu, int index)
	{
		MenuManager innerMgr = null;
		if (getParent() instanceof MenuManager)
		{
			((MenuManager) getParent()).addMenuListener(menuListener);
			innerMgr = (MenuManager)getParent();
		}

		if (isDirty() && innerMgr != null)
		{
			fillMenu(innerMgr);
			dirty = false;
		}
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{
		// The cast requires the provider to deliver a structured selection.
		IStructuredSelection s = (IStructuredSelection) event.getSelection();
		if (s.getFirstElement() instanceof Test)
		{
			this.origTest = (Test) s.getFirstElement();
			// The first selected test fixes the report. Selecting a test of another report
			// replaces it and clears the cache, so cached actions belong to the current report
			// only.
			if (this.report  == null){
				this.report = this.origTest.getGrp().getReport();
			}
			
			if (!this.report.getId().equals(this.origTest.getGrp().getReport().getId())){
				this.report = this.origTest.getGrp().getReport();
				this.tests.clear();
			}
		}else {
			// Any non-test selection clears origTest, so the next fill adds no compare actions.
			this.origTest = null;
		}
		

		
	}
	
	@Override
	public void dispose()
	{
		// Removes the two listeners registered in the constructor.
		this.selectionProvider.removeSelectionChangedListener(this);
		Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		super.dispose();
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		// Changing either preference recomputes the stored value and clears the cache, so the next
		// menu queries with the new limits.
		if (event.getProperty().equals("CompareTimeRangePreference")){
			this.timeRange = 1000 * 60 * 60 * 24 * Activator.getDefault().getPreferenceStore().getLong("CompareTimeRangePreference");
			this.tests.clear();
		}
		if (event.getProperty().equals("CompareMaxResultsPreference")){
			this.maxResults = Activator.getDefault().getPreferenceStore().getInt("CompareMaxResultsPreference");
			this.tests.clear();
		}
	}

}
