package de.vw.exam.client.report.manager.job;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Teachdata;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.api.adapter.IDatabaseManagerAdapter;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.RefreshReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * Background job to copy a list of test objects to another item.
 */
public class CopyJob extends Job {

	/** Object to be copied. */
	private final List<Object> sources;

	/** Destination target. */
	private final Object destination;
	
	/** flag, true if the source should be deleted after copy. */
	private final boolean move;

	/** Job name. */
	private final String title;

	/**
	 * Constructor with a list of objects to be copied and a destination.
	 * 
	 * @param title the job name
	 * @param sources the objects to be copied
	 * @param destination the destination target
	 * @param move flag, true if the sources should be removed after copy
	 */
	public CopyJob(final String title, final List<Object> sources, final Object destination, final boolean move) {
		super(title);
		this.title = title;
		this.sources = sources;
		this.destination = destination;
		this.move = move;
		
		setProperty(IProgressConstants.ICON_PROPERTY, Activator.getDefault().getImageDescriptor("icons/etool16/copy.gif"));
	}

	/**
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		final SubMonitor progress = SubMonitor.convert(monitor);
		final int work = countWork();
		progress.beginTask(this.title, work);
		
		// The adapter is taken from the destination and used for every source, so one must be
		// registered for the destination's type.
		final IDatabaseManagerAdapter adapter = Platform.getAdapterManager().getAdapter(
				this.destination, IDatabaseManagerAdapter.class);

		for (final Object source : this.sources) {
			if (this.move)
				adapter.move(this.destination, source, progress);
			else
				adapter.copy(this.destination, source, progress);
		}
		// The browser is refreshed once, after all sources are handled.
		RefreshReportModelBrowserView.refresh();
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Returns the total ticks for the progress monitor, or -1 when the amount is unknown. -1
	 * equals IProgressMonitor.UNKNOWN, so beginTask shows indeterminate progress.
	 */
	private int countWork() {
		// move in the same DB: amount of work is unknown, sub elements are not counted
		if (this.move && this.sources.iterator().hasNext()) {
			final Object source = this.sources.iterator().next();
			// Only the first source is checked. A move between entities sharing one DB connection
			// is treated as unknown work. The destination's connection must not be null, since
			// equals is called on it.
			if ((this.destination instanceof ReportModelEntity) && (source instanceof ReportModelEntity) &&
					((Object) ((ReportModelEntity)this.destination).getDbConnection()).equals(((ReportModelEntity)source).getDbConnection()))
				return -1;
		}
		int work = 0;
		DbSession session = null;
		for (final Object source : this.sources) {
			if (source instanceof Project) {
				Project project = (Project)source;
				try {
					// Each source is reloaded in its own session so its lazy reports, groups and
					// teach data can be walked while counting.
					session = project.getDbConnection().createSession();
					project = project.reload(session);
					session.beginTransaction();
					work += countWork(project);
					session.commitTransaction();
				}
				finally {
					if (session != null) session.close();
				}
			}
			else if (source instanceof Report) {
				Report report = (Report)source;
				try {
					session = report.getDbConnection().createSession();
					report = report.reload(session);
					session.beginTransaction();
					work += countWork(report);
					session.commitTransaction();
				}
				finally {
					if (session != null) session.close();
				}
			}
		}
		// No Project or Report among the sources (or an empty list) gives zero, which is turned
		// into unknown work.
		if (work == 0)
			work = -1;
		else {
			// A move adds 2 ticks per source. Example: moving one report without teach data, whose
			// root group holds 3 tests and 1 subgroup, gives 5 + 1 + 4*2 = 14, plus 2 = 16.
			if (this.move) work += 2 * this.sources.size();
		}
		return work;
	}
	
	private int countWork(final Project prj) {
		int work = 0;
		for (final Report r:prj.getReports())
			work += countWork(r);
		for (final Project p:prj.getChildren())
			work += countWork(p);
		return work;
	}
	
	/**
	 * 5 base ticks, 1 more for a move, and 2 plus one per item when teach data exist. Each root
	 * group adds 2 per direct test or child group.
	 */
	private int countWork(final Report rep) {
		int work = 5;
		if (this.move) work++;
		if (rep.getTeachdata() != null) {
			work += 2;
			for (final Teachdata td:rep.getTeachdata())
				work += td.getItems().size();
		}
		for (final Grp g:rep.getGrps())
			if (g.getParent() == null) {
				work += countTests(g) * 2;
			}
		return work;
	}

	/**
	 * Counts only direct tests and direct child groups, not deeper descendants.
	 */
	private int countTests(final Grp g) {
		int tests = 0;
		tests += g.getTests().size();
		tests += g.getChildren().size();
		return tests;
	}
}
