package de.vw.exam.client.report.manager.filter;

import de.vw.exam.client.report.manager.api.filter.NamedViewerFilter;
import de.vw.exam.client.report.manager.view.ReportExplorerView;

import org.eclipse.jface.action.Action;

/**
 * Wraps a filter. Upon selecting, it applies the filter to the Report explorer
 * view.
 * 
 */
public class FilterAction extends Action {

	/** The filter for later access. */
	private final NamedViewerFilter filter;
	/** The view reference for later access. */
	private final ReportExplorerView view;

	/**
	 * Constructs a new FilterAction.
	 * 
	 * @param reportExplorerView
	 *            the view to apply the filter to.
	 * @param filter
	 *            the filter to store and apply later.
	 */
	public FilterAction(final ReportExplorerView reportExplorerView,
			final NamedViewerFilter filter) {
		// Radio style means one action per menu shows as checked. The text is set below because it
		// depends on the filter type.
		super("", Action.AS_RADIO_BUTTON);
		this.filter = filter;
		this.view = reportExplorerView;
		String name = filter.getName();
		if (!(this.filter instanceof ReportExplorerFilter)) {
			// Only the shown text gets the prefix, e.g. "Foo" becomes "[Plugin] Foo"; the name
			// saved in run stays unprefixed.
			name = "[Plugin] " + name; //$NON-NLS-1$
		}
		this.setText(name);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Set the current Filter in RE view and we have to save the selected filter
	 */
	@Override
	public void run() {
		this.view.setFilter(this.filter);
		// Only the name is stored; getSelectedFilter resolves it again later.
		FilterHelper.saveSelectedFilter(this.filter);
	}
}
