/*
 * Refreshes whichever view it was created for. run checks the stored part against
 * ReportModelBrowserView, ReportExplorerView and SignalExplorerView and calls that view's own
 * refresh method; for any other part it does nothing.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.measure.view.SignalExplorerView;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Refresh all elements in the view.
 */
public class RefreshAction extends Action implements ActionFactory.IWorkbenchAction {
	/**
	 * Action id set in the constructor, by which this action is identified.
	 */
	private static final String ID = "de.vw.exam.client.report.manager.refreshDatabaseAction";
	
	/**
	 * View given at construction; its runtime type selects the refresh call in run.
	 */
	protected IViewPart part;

	/**
	 * Constructor. Initializes the refresh action.
	 */
	public RefreshAction(final IViewPart part) {
		this.part = part;
		setId(ID);
		// Binds the action to the standard refresh command so that command's key binding triggers
		// it.
		setActionDefinitionId("org.eclipse.ui.file.refresh");
        setText("Refresh");

        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/elcl16/nav_refresh.gif"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		// The three type checks are independent, so a part that is an instance of more than one of
		// these views is refreshed through each matching call.
		if (this.part instanceof ReportModelBrowserView) {
			final ReportModelBrowserView view = (ReportModelBrowserView) this.part;
			view.updateView();
		}
		
        if (this.part instanceof ReportExplorerView) {
            final ReportExplorerView view = (ReportExplorerView) this.part;
            view.refresh();
        }
        if (this.part instanceof SignalExplorerView) {
            final SignalExplorerView view = (SignalExplorerView) this.part;
            view.refresh();
        }
	}
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public void dispose() {
		// default implementation - do nothing
	}
}
