package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingContentProvider;
import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRoot;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * This class extends an {@link Action}. It implements {@link IViewActionDelegate} and should be
 * used as handler of type <i>org.eclipse.ui.popupMenus</i>. You have to register this handler in plugin.xml.
 * 
 * This Action expands all items of the given viewPart.
 * 
 * @see IViewActionDelegate
 */
public class ExpandAllAction extends Action implements IViewActionDelegate {
	
	/** Cached viewPart*/
	private IViewPart view;
	/** Backup-ContentProvider while the "LazyLoadingContentProvider" is in use.*/
	private IContentProvider backup = null;

	
	/**
	 * Default Constructor.
	 */
	public ExpandAllAction() {
	}

	
	/**
	 * @see org.eclipse.ui.IViewActionDelegate#init(org.eclipse.ui.IViewPart)
	 */
	public void init(IViewPart viewPart) {
		this.view = viewPart;
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// Stays null for any other view type, which makes the run a no-op.
		TreeViewer viewer = null;
			
		// ExplorerView...
		if (this.view instanceof ReportExplorerView) {
			viewer = ((ReportExplorerView) this.view).getTreeViewer();
			
		// Browserview...
		} else if (this.view instanceof ReportModelBrowserView) {
			viewer = ((ReportModelBrowserView)this.view).getTreeViewer();
			
			// We have a new contentProvider to control lazy loading for the browserview.
			ReportProjectRoot root = (ReportProjectRoot)viewer.getInput();
			LazyLoadingReportProjectHelper.initializeDbConnections(root.getProjects());
			// The original provider is kept so it can be put back once expanding is done.
			backup = viewer.getContentProvider();
			// expandAll walks the whole tree; this provider returns no children for projects
			// without a database connection, so expanding stops there instead of loading them.
			viewer.setContentProvider(new LazyLoadingContentProvider() {
				@Override
				public Object[] getChildren(Object element) {
					if (element instanceof IReportProject) {
						IProject rpt = 	((IReportProject)element).convert();
						// Prevent loading children of unopened IReportProjects
						if (DbFactory.getDbConnection(rpt) == null) {
							return new Object[0];
						}
					}
					return super.getChildren(element);
				}
			});
		}
		
		// FinaL - We set the viwer to not visible, let'em expand and make it visible again.
		if (viewer != null) {
			// Hiding the tree while expandAll runs spares a repaint for every node that opens.
			viewer.getTree().setVisible(false);
			viewer.expandAll();
			viewer.getTree().setVisible(true);
			viewer.getTree().setFocus();
			
			// If contentProvider was changed for lazy loading, we switch back to our original one.
			if (backup != null) {
				// Clearing backup keeps a later explorer view run from putting back a stale
				// provider.
				viewer.setContentProvider(backup);
				backup = null;
			}
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Nothing to do here, as this Action shall be active at anytime.
	}

}
