package de.vw.exam.client.report.manager.filter;

import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Menu;

/**
 * This class represents a {@link ContributionItem} to the MainMenu Bar. If
 * e.g. the filter has changed, the list needs to be updated at the next call of
 * fill. To indicate that, set the dirty flag, which will force the fill to
 * rebuild its entries.
 * 
 */
public abstract class AbstractContributionItem extends ContributionItem {

    /** The view this item belongs to. */
    protected final ReportExplorerView reportExplorerView;
    /** Shall the entries be rebuilt? */
    protected boolean dirty = true;

    /** The displayed text. */
    protected final String label;

    /**
     * Constructs a contribution item.
     * 
     * @param view
     *            the view this item belongs to.
     * @param id
     *            the id of the element.
     * @param text
     *            the text of the element.
     */
    public AbstractContributionItem(ReportExplorerView view, String id,
            String text) {
        super(id);
        this.reportExplorerView = view;
        this.label = text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDynamic() {
        // Returning true makes JFace call fill each time the menu is shown, so the dirty flag
        // alone decides whether entries are built.
        return true;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fill(Menu menu, int index) {
        // If nothing to do, don't do anything.
        if (!this.dirty) {
            // While clean, nothing at all is added to the menu.
            return;
        }

        // A throwaway manager collects the entries so they can be filled into the given SWT menu,
        // starting at index.
        MenuManager mgr = new MenuManager();

        // Fill the inner menu manager.
        this.fillMenu(mgr);

        // Fill the real menu.
        IContributionItem[] items = mgr.getItems();
        int idx = index;
        for (IContributionItem item : items) {
            // Items go in at consecutive positions from index, keeping their order.
            item.fill(menu, idx++);
        }

        // No more dirty, this list has been filled and does not need to be
        // filled again.
        this.dirty = false;
    }

    /**
     * Remove all and add the new actions to the menu.
     * 
     * @param innerMgr
     *            the menu to fill.
     */
    private void fillMenu(IMenuManager innerMgr) {

        // Remove all elements.
        innerMgr.removeAll();

        // Create a new sub menu with the label.
        IMenuManager menuManager = new MenuManager(this.label);
        // All actions land in one sub menu named by label, so fill adds exactly one entry to the
        // real menu.
        innerMgr.add(menuManager);

        // For each IAction, create a new MenuItem in the sub menu.
        for (IAction action : this.getActions()) {
            menuManager.add(action);
        }
    }

    /**
     * Determines the IActions to add to the sub menu.
     * 
     * @return the IActions to add to the sub menu.
     */
    protected abstract List<IAction> getActions();
}
