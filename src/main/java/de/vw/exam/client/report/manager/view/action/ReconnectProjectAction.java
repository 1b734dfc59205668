/*
 * Re-establishes the database connection of the first selected IReportProject. It disposes any
 * existing connection, then runs a CreateDbConnectionJob while keeping the UI event loop alive
 * until the job ends. Finally it refreshes the report model browser. The workbench supplies the
 * selection through selectionChanged before run.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.common.lazyloading.CreateDbConnectionJob;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.view.RefreshReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Action to reconnect a EXAM project to its database.
 */
public class ReconnectProjectAction extends Action implements IObjectActionDelegate {
    
    /**
     * Set by selectionChanged; run casts its first element to IReportProject.
     */
    private IStructuredSelection selection = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setActivePart(final IAction action, final IWorkbenchPart targetPart) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run(final IAction action) {
        final IReportProject project = (IReportProject) this.selection.getFirstElement();

        try {
            // Any current connection of the project is disposed before the job is scheduled to
            // create a new one.
            final DbConnection connection = DbFactory.getDbConnection(project.convert());
            if (connection != null) {
                connection.dispose();
            }
            final Job job = new CreateDbConnectionJob(project.convert());
            job.setUser(true);
            job.setPriority(Job.INTERACTIVE);
            job.schedule();

            // Blocks this method until the job reaches state NONE, while reading and dispatching
            // display events so the UI stays responsive. As a result, the refresh below runs only
            // after the job has ended.
            while (job.getState() != Job.NONE) {
                final Display display = PlatformUI.getWorkbench().getDisplay();
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }

            RefreshReportModelBrowserView.refresh();
        } catch (final Exception e) {
            // ignore db exception
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void selectionChanged(final IAction action, final ISelection sel) {
        this.selection = (IStructuredSelection) sel;
    }
}
