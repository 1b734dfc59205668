/*
 * Deletes the given report-model objects in a background job, one item per loop pass, each through
 * the IDatabaseManagerAdapter registered for its type. A Report is first closed in the report
 * explorer, and a Project first has every report beneath it, at any depth, closed and deleted.
 * Progress advances one unit per finished item, and the model browser view is refreshed once after
 * the loop, also when the loop stops early on cancel.
 */
package de.vw.exam.client.report.manager.job;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.api.adapter.IDatabaseManagerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.RefreshReportModelBrowserView;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * Background job which deletes a list of report objects in database.
 */
public class DeleteReportJob extends Job {

	/**
	 * Objects which need to be deleted.
	 */
	private final Object[] deleteItems;

	/**
	 * Constructor with the given report items.
	 * 
	 * @param itemsToDelete report items to be deleted.
	 */
	public DeleteReportJob(final Object[] itemsToDelete) {
		super("Delete items from the database.");
		this.deleteItems = itemsToDelete;
		
		setProperty(IProgressConstants.ICON_PROPERTY, Activator.getDefault().getImageDescriptor("icons/etool16/delete.gif"));
	}

	/**
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		
		// With zero or one item the total stays UNKNOWN, so the monitor shows busy progress; for
		// example three items give a total of 3, with one unit worked per deleted item.
		int work = IProgressMonitor.UNKNOWN;
		if (this.deleteItems.length > 1)
			work = this.deleteItems.length;
		
		monitor.beginTask("Deleting items from the database...", work);
		
		for (final Object item : this.deleteItems) {
			// Close Report in Explorer
			if (item instanceof Report)
				ReportExplorerManager.getInstance().closeReport((Report)item);
			
			else if (item instanceof Project) {
				// The project is reloaded in its own session so that its child projects and
				// reports can be walked, and that session is committed in finally even if the walk
				// throws.
				Project p = (Project)item;
				DbSession session = p.getDbConnection().createSession();
				session.setAutoFlushAtCommit(false);
				try {
					session.beginTransaction();
					p = p.reload(session);
					deleteReports(p);
				}
				finally {
					session.commitTransaction();
				}
			}
			
			final IDatabaseManagerAdapter reportadapter = Platform.getAdapterManager().getAdapter(
					item, IDatabaseManagerAdapter.class);
			reportadapter.delete(item);

			// Cancel is checked only after the current item is fully deleted, so items are never
			// half-deleted; only the items not yet reached are skipped.
			if (monitor.isCanceled())
				break;
			monitor.worked(1);
		}
		
		RefreshReportModelBrowserView.refresh();
		
		monitor.done();
		return Status.OK_STATUS;
	}
	
	/**
	 * Walks depth-first, handling child projects before the project's own reports, so every report
	 * below the project is closed in the explorer before it is deleted.
	 */
	private void deleteReports(final Project project) {
		for (final Project child : project.getChildren())
			deleteReports(child);
		for (final Report child : project.getReports()) {
			final IReportExplorerAdapter adapter = Platform.getAdapterManager().getAdapter(
					child, IReportExplorerAdapter.class);
			ReportExplorerManager.getInstance().closeReport(child);
			adapter.delete(child);
		}
	}
	
	/**
	 * @see org.eclipse.core.runtime.jobs.Job#belongsTo(java.lang.Object)
	 */
	@Override
	public boolean belongsTo(final Object family) {
		// Lets callers find or cancel this job through the "ReportmanagerJobFamily" family, for
		// example via the job manager.
		return family.equals("ReportmanagerJobFamily");
	}
}
