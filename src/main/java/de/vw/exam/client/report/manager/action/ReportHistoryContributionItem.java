/*
 * Supplies a dynamic menu that lists the report history, with one OpenReportAction per entry, or a
 * disabled placeholder when the history is empty. Actions are cached per history entry, so
 * repeated menu builds reuse them. A dirty flag decides whether fill rebuilds the items. A menu
 * listener sets the flag again each time the parent menu is about to show.
 */
package de.vw.exam.client.report.manager.action;

import de.vw.exam.client.report.manager.api.util.ReportHistory;
import de.vw.exam.client.report.manager.api.util.ReportHistoryItem;
import de.vw.exam.client.report.manager.internal.Activator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.CompoundContributionItem;

public class ReportHistoryContributionItem extends CompoundContributionItem {

	private static class PlaceholderAction extends Action {
		public PlaceholderAction() {
			super("<No reports available>");
			setEnabled(false);
		}
	}

	/**
	 * The initial capacity comes from the report history count preference.
	 */
	private final Map<ReportHistoryItem, IAction> actions = new HashMap<ReportHistoryItem, IAction>(
			Activator.getDefault().getPreferenceStore().getInt("ReportHistoryCountPreference"));

	protected boolean dirty = true;
	private final IMenuListener menuListener = new IMenuListener() {

		public void menuAboutToShow(IMenuManager manager) {
			manager.markDirty();
			dirty = true;
		}
	};

	/**
	 * Creates the contribution item.
	 */
	public ReportHistoryContributionItem() {
	}

	/**
	 * Creates the contribution item with the given id.
	 *
	 * @param window the workbench window (unused)
	 * @param id the contribution item id
	 */
	public ReportHistoryContributionItem(IWorkbenchWindow window, String id) {
		super(id);
	}

	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

	@Override
	protected IContributionItem[] getContributionItems() {
		return new IContributionItem[] { this };
	}

	private void fillMenu(IMenuManager innerMgr) {
		innerMgr.removeAll();
		for (ReportHistoryItem item : ReportHistory.getInstance().getItems()) {
			innerMgr.add(getAction(item));
		}
		if (innerMgr.isEmpty()) {
			// The placeholder is created anew on each build, since only history actions are
			// cached.
			innerMgr.add(new PlaceholderAction());
		}
	}

	private IAction getAction(ReportHistoryItem reportItem) {
		IAction action = actions.get(reportItem);
		if (action == null) {
			action = new OpenReportAction(reportItem);
			action.setActionDefinitionId(reportItem.getReportName());
			actions.put(reportItem, action);
		}
		return action;
	}

	@Override
	public void fill(Menu menu, int index) {
		// The listener is registered on every fill so that the next opening of the menu marks the
		// item dirty again.
		if (getParent() instanceof MenuManager) {
			((MenuManager) getParent()).addMenuListener(menuListener);
		}

		// When nothing has marked the item dirty since the last build, fill adds nothing.
		if (!dirty)
			return;

		// Items are built in a throwaway MenuManager and then filled into the SWT menu at
		// consecutive positions. For example, starting at index 3 with two entries, they land at
		// positions 3 and 4.
		MenuManager manager = new MenuManager();
		fillMenu(manager);
		IContributionItem[] items = manager.getItems();
		int position = index;
		IContributionItem[] itemsCopy = items;
		int length = items.length;
		for (int i = 0; i < length; i++) {
			IContributionItem item = itemsCopy[i];
			item.fill(menu, position++);
		}
		dirty = false;
	}
}
