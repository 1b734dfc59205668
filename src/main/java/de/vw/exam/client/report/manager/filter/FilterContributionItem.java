package de.vw.exam.client.report.manager.filter;

import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.api.filter.NamedViewerFilter;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.internal.filter.ReportmanagerFilterService;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * This filter contribution adds a filter entry for each available filter and
 * checks the selected one. <br>
 * It implements IPropertyChangeListener for getting notified, if the rebuild
 * flag was set by the filter dialog.
 * 
 * 
 */
public class FilterContributionItem extends AbstractContributionItem implements
	IPropertyChangeListener {

    /**
     * Constructs a FilterContributionItem.
     * 
     * @param reportExplorerView
     *            the view to apply the filters to.
     * @param id
     *            the id.
     */
    public FilterContributionItem(ReportExplorerView reportExplorerView,
	    String id) {
	// The "&" marks F as the mnemonic.
	super(reportExplorerView, id, "&Filter"); //$NON-NLS-1$

	// Register this class to the preference store and the
	// ReportmanagerFilterService.
	Activator.getDefault().getPreferenceStore()
	.addPropertyChangeListener(this);

	// This cast requires the filter service to be a ReportmanagerFilterService, or construction
	// fails with ClassCastException. Both registrations made here are undone in dispose.
	ReportmanagerFilterService svc = (ReportmanagerFilterService) Reportmanager
	.getFilterService();
	svc.addReportExplorerFilterListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<IAction> getActions() {
	// Construct a simple list with all filters.
	List<IAction> actions = new ArrayList<IAction>();

	// Determine which filter is currently selected, falling back to the
	// default one.
	NamedViewerFilter current = this.reportExplorerView.getCurrentFilter();
	// With no filter set on the view, the default filter counts as selected.
	if (current == null) {
	    current = FilterHelper.getDefaultFilter();
	}
	String selectedFiltername = current.getName();

	// Get a list of our saved filters.
	List<NamedViewerFilter> filters = new ArrayList<NamedViewerFilter>();
	// Saved filters come first, then plugin filters; this is their order in the menu.
	filters.addAll(FilterHelper.deserializeFromPreferenceStore());

	// Add the filters of the plugins
	ReportmanagerFilterService svc = (ReportmanagerFilterService) Reportmanager
	.getFilterService();
	filters.addAll(svc.getReportExplorerFilter());

	// For each filter, add a FilterAction and set the selected one to
	// checked.
	for (NamedViewerFilter filter : filters) {
	    FilterAction filterAction = new FilterAction(
		    this.reportExplorerView, filter);
	    // Matching is by name only, so filters sharing the selected name are all checked.
	    if (filter.getName().equals(selectedFiltername)) {
		filterAction.setChecked(true);
	    }
	    actions.add(filterAction);
	}

	return actions;
    }

    /**
     * {@inheritDoc}
     * 
     * TESTTODO we only check for the name and not for real differences.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
	// This is the preference key written by serializeToPreferenceStore. Any event with it only
	// marks the item dirty; the rebuild waits for the next fill.
	if (event.getProperty().equals("ReportExplorerViewFilter")) { //$NON-NLS-1$
	    dirty = true;
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
	// Removes both listener registrations made in the constructor.
	Activator.getDefault().getPreferenceStore()
	.removePropertyChangeListener(this);

	// Deregister this class from the ReportmanagerFilterService.
	ReportmanagerFilterService svc = (ReportmanagerFilterService) Reportmanager
	.getFilterService();
	svc.removeReportExplorerFilterListener(this);
    }
}
