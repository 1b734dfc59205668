/*
 * Deletes and renames report projects that are Eclipse workspace projects, keeping the report
 * root, the project's database connection and the test runner's report-target preference in step.
 * delete releases the database connection, then closes and deletes the project with its contents,
 * and finally tells the report root that it is gone. rename takes the project off the report root,
 * reopens and refreshes it, and moves it to the new name. It then updates the stored report target
 * if that named the old project, restores the earlier open and connected state, and re-adds the
 * project to the root. canRename rejects only an empty name.
 */
package de.vw.exam.client.report.manager.adapter.reportexplorer;

import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.adapter.reportmanager.WorkbenchProjectReportManagerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.project.configuration.ProjectConfigurationHelper;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.osgi.service.prefs.Preferences;

public class WorkbenchProjectReportExplorerAdapter extends WorkbenchProjectReportManagerAdapter implements IReportExplorerAdapter {

	/**
	 * Preference key, in the test runner's instance node, that holds the name of the report target
	 * project; rename rewrites it when it matches the old name.
	 */
	private static final String P_REPORT_TARGET_NAME = "ReportTargetName"; //$NON-NLS-1$
	private static final String TESTRUNNER_PLUGIN_ID = "de.vw.exam.client.execution.testrunner";

	public void delete(Object element) {
		IProject project = ((IReportProject) element).convert();

		ReportProjectRootHelper rprh = null;
		try {
			// The connection is disposed before the project is closed and deleted, so no database
			// handle stays open on files that are being removed; a project without a connection
			// skips this step.
			DbConnection dbConnection = DbFactory.getDbConnection(project);
			if (dbConnection != null) {
				dbConnection.dispose();
			}
			project.close(null);
			// The first true also deletes the content on disk; the second forces deletion even if
			// the resources are out of sync.
			project.delete(true,true,null);
			rprh = ReportProjectRootHelper.getInstance();
			// The root is told only after deletion succeeded; on a CoreException the project stays
			// listed and only the error is logged.
			rprh.getRoot().projectDeleted(project);
		}catch(CoreException e){
			Log.logger(this).error("Delete failed. " +e.getStatus().getMessage() + Activator.CR + e.getMessage(),e);
		}
		
	}

	public void rename(Object element, String newName) {
		IProject project = ((IReportProject) element).convert();
		ReportProjectRootHelper reportProjectRootHelper = null;
		try {
			if (ProjectHelper.isOpen(project)) {
				ReportExplorerManager.getInstance().closeReferencesForDbConnection(DbFactory.getDbConnection(project));
			}
			
			reportProjectRootHelper = ReportProjectRootHelper.getInstance();
			// The project leaves the report root here and is re-added under the new name at the
			// end. On a CoreException in between it is re-added under its current name.
			reportProjectRootHelper.getRoot().projectDeleted(project);
			// Both states are captured before closeProject changes them, so that they can be
			// restored after the move.
			boolean wasOpen = ProjectHelper.isOpen(project);
			boolean wasConnected = DbFactory.getDbConnection(project) != null;
			closeProject(project);
			// The move runs on an open project with a refreshed resource tree, so the project is
			// opened and refreshed whatever its earlier state.
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE,null);
			IProjectDescription description = project.getDescription();
		    description.setName(newName);
			project.move(description, true, null);	
			// check if project is set as Target project in Profile Configuration
			Preferences pref = Platform.getPreferencesService().getRootNode().node("instance").node(TESTRUNNER_PLUGIN_ID);
			String reportTarget = pref.get(P_REPORT_TARGET_NAME, "");
			// project is still the handle for the old name, so this compares against the old name;
			// the new handle is fetched just below.
			if (reportTarget.equals(project.getName())) {
				// set new name in Profile Configuration
				pref.put(P_REPORT_TARGET_NAME, newName);
			}
		   	project = ProjectHelper.getProjectNamed(newName);
		   	ProjectConfigurationHelper.syncProjectConfigurationFromOpenedProjectToFile(project);
		   	// Connected and open ends reopened through openProject; connected and closed ends
		   	// closed; unconnected and open stays open from the earlier project.open; unconnected
		   	// and closed is closed again.
		   	if(wasConnected){
				closeProject(project);
			    if (wasOpen) {
				   openProject(project);
			    }
			} else {
			    if (!wasOpen) {
				   closeProject(project);
			    }
			}
			reportProjectRootHelper.getRoot().projectCreated(project);
		} catch (CoreException e) {
			Log.logger(this).error("Could not rename project. " + e.getMessage(), e);
			// The helper is null only if the failure came before the project left the root, so
			// nothing is re-added that was never removed.
			if (reportProjectRootHelper != null) {
				reportProjectRootHelper.getRoot().projectCreated(project);
			}
		}
	}

	public boolean canRename(Object element, String newName) {
		if(newName.equals("")){
			return false;
		}
		return true;
	}

}
