/*
 * Adapts report projects to the workbench tree. The children of an open project are read from its
 * database, and its icon and label show whether the project is open and what state its database
 * connection is in. getImageDescriptor resolves the key from getImageKey through the plugin's
 * image registry, and getParent puts every project under the shared report project root. The
 * static openProject and closeProject open or close the workspace project together with its
 * database connection and then refresh the model browser view. openProject closes the project
 * again when another open project already uses the same database.
 */
package de.vw.exam.client.report.manager.api.adapter;

import de.vw.exam.client.report.common.lazyloading.CreateDbConnectionJob;
import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.EnhancedReportDataModelPlugin;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.RefreshReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.hibernate.HibernateException;

/**
 * ReportManagerDatabaseApdapter that adapts the {@link IReportProject} to the {@link IWorkbenchAdapter}.
 * 
 *
 */
public class WorkbenchProjectWorkbenchAdapter implements IWorkbenchAdapter {

    /**
     * Lists the sub-projects of the project's root, followed by its reports, read in a transaction
     * on a fresh session. A closed project, a missing or failed connection, a root without read
     * rights, or any exception each yield an empty array. The finally block closes the session on
     * every path that opened one.
     */
    @Override
	public Object[] getChildren(Object o) {

    	//
    	// Check if project is open. If not, return empty array.
    	//
    	IProject project = ((IReportProject) o).convert();
        if(!ProjectHelper.isOpen(project)) {
            return new Object[0];
        }
        
        DbConnection connection = null;
        DbSession session = null;
       	try {
    		connection = LazyLoadingReportProjectHelper.getDbConnection(project);
        	if(connection == null || connection.isInError()){
        		return new Object[0];
        	}
        	
    		session = connection.createSession();
    		session.setAutoFlushAtCommit(false);
    		session.setAutoCloseAtCommit(false);
    		session.beginTransaction();
    		
    		Project root = EnhancedReportDataModelPlugin.getDefault().getRootProject(project, session);
    		if(!root.hasRightsTo(AuthorizationKind.READ)) {
    			return new Object[0];
    		}
    		Collection<Object> children = new ArrayList<>();
            children.addAll(root.getChildren());
            children.addAll(root.getReports());
            session.commitTransaction();
            return children.toArray();
    	}
       catch (HibernateException e) {
    	   // The error status is stored on the connection. getLabel reads that status, and any
    	   // status other than OK is shown after the project name.
    	   IStatus status = new Status(IStatus.ERROR, "de.vw.exam.client.report.datamodel", 11, "Database connection lost", null);
    	   if (connection != null) {
    		   connection.setStatus(status);
    	   }
    	   Log.logger(this).error("Database connection lost for Report Project '" + project.getName() + "'. Please make sure the database server is reachable and accepts connections.", e);
    	   // refresh the model browser in order to display the current connection error icon
    	   RefreshReportModelBrowserView.refresh();
         }
    	catch(Throwable e) {
    		Log.logger(this).error("Could not open database connection for project " + project.getName() +  ": " + e.getMessage(), e);
    	}	finally {
    		if(session != null) {
    			session.close();
    		}
    	}

    	// because of exception return an empty array
        return new Object[0];    
	}

	/**
	 * Picks the icon key in a fixed order: closed project first, then no connection, then a
	 * connection that is or is not in error. For example, an open project whose connection reports
	 * isInError gets the noconnect icon.
	 */
	public String getImageKey(Object o) {
    	IProject project = ((IReportProject) o).convert();
    	if (!ProjectHelper.isOpen(project)) {
    		return "icons/obj16/reportproject_closed.gif";
    	}
    	DbConnection db = DbFactory.getDbConnection(project);
    	if (db == null) {
    		return "icons/obj16/reportproject_discon.gif";
    	}
    	
    	if(!db.isInError()) {
    		return "icons/obj16/reportproject.gif";
    	} else {
    		return "icons/obj16/reportproject_noconnect.gif";
    	}
	}

    @Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return Activator.getDefault().getImageDescriptor(getImageKey(object));
	}

    @Override
	public String getLabel(final Object o) {
    	// With no connection, or a status equal to OK_STATUS, the bare name is returned. Otherwise
    	// the status message is appended, e.g. "P1 - Database connection lost" after the failure
    	// handled in getChildren.
    	IProject proj = ((IReportProject) o).convert();
        String projectName = proj.getName();
        final DbConnection dbConnection = DbFactory.getDbConnectionUnsafe(proj);
        if (dbConnection == null) {
            return projectName;
        }
        IStatus status = dbConnection.getStatus();
        if(status.equals(Status.OK_STATUS)) {
            return projectName;
        } else {
            return projectName + " - " + status.getMessage();
        }
    }

    @Override
	public Object getParent(Object o) {
        return ReportProjectRootHelper.getInstance().getRoot();
    }
    
    /**
	 * Closes a Report Project
	 * 
	 * @param project
	 *            the corresponding project that should be closed.
	 */
    // $codepro.audit.disable
    public  static void closeProject(IProject project) {
        // The workspace project is closed only if it is open, but any stored connection is
        // disposed in either case. The view is refreshed even when closing fails with a
        // CoreException.
        try {
        	if(ProjectHelper.isOpen(project)) {
        		project.close(null);
        	}
        	// dispose the saved connection of the project
        	DbConnection db = DbFactory.getDbConnection(project);
        	if(db != null) {
        		db.dispose();
        	}
				
		} catch (CoreException e) {
			e.printStackTrace();
		}        
        RefreshReportModelBrowserView.refresh();
    }

	/**
	 * Opens a Report Project
	 * 
	 * @param project
	 *             the corresponding project that should be opened.
	 */
    public  static void openProject(final IProject project) {
		CreateDbConnectionJob job = null;
		try {
			// A connection job is scheduled only when no connection exists yet. setUser(true)
			// marks it as a user-initiated job.
			if (!ProjectHelper.isOpen(project)) {
				project.open(null);
			}
			if (DbFactory.getDbConnectionUnsafe(project) == null) {
				job = new CreateDbConnectionJob(project);
				job.setUser(true);
				job.schedule();
			}

		} catch (Exception e) {
			Log.logger(WorkbenchProjectWorkbenchAdapter.class).error("Could not open project. " + e.getMessage(), e);
		}

		// wait until the CreateDbConnectionJob has finished, keeping the UI responsive
		if (job != null) {
			// Runs the SWT event loop until the job is neither scheduled nor running, so the
			// connection exists before the duplicate check below. Display.readAndDispatch must run
			// on the UI thread, so this method has to be called from that thread.
			while (job.getState() != Job.NONE) {
				Display display = PlatformUI.getWorkbench().getDisplay();
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}

		// check if there are various connections to the same database
		final DbConnection c = DbFactory.getDbConnection(project);
		final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = root.getProjects();

		// Compares this project's connection key with the key of every other open project. On the
		// first match the project is closed again and the method returns, and closeProject does
		// the refresh. If no connection was created, c is null and nothing can match.
		for (final IProject prj : projects) {
			if (!prj.equals(project)) {
				if (ProjectHelper.isOpen(prj)) {
					final DbConnection conn = DbFactory.getDbConnection(prj);
					if (conn != null && c != null && conn.getUniqueKey().equals(c.getUniqueKey())) {
						Log.logger(WorkbenchProjectWorkbenchAdapter.class).error("A connection to this database already exists (Project " + prj.getName() + "). ",
								null);
						closeProject(project);
						return;
					}
				}
			}
		}

		RefreshReportModelBrowserView.refresh();
    }
}
