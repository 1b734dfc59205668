/*
 * Supplies report-manager values for report projects backed by Eclipse workspace projects, using
 * the project description's comment as the description. The type is the runtime class's simple
 * name and no creation time is given. Both description methods first convert the report project to
 * its IProject and act only on open projects, since a closed project's description cannot be read
 * or written. CoreExceptions are logged and not passed on.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.report.manager.api.adapter.WorkbenchProjectWorkbenchAdapter;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;

public class WorkbenchProjectReportManagerAdapter extends WorkbenchProjectWorkbenchAdapter implements IReportManagerAdapter {
	
	public String getType(Object o) {
		return o.getClass().getSimpleName();
	}

	public String getCreationTime(Object o) {
		return "";
	}

	public String getDescription(Object o) {
		IProject project = ((IReportProject)o).convert();
		// A closed project yields this fixed message instead of an empty string, so the column
		// shows why no text is present.
		if (!ProjectHelper.isOpen(project))
			return "Description not available for closed Report Projects.";
		try {
			return project.getDescription().getComment();
		} catch (CoreException e) {
			Log.logger(this).error("Could not get description for project " + project.getName());
			return "";
		}
	}

	public void setDescription(Object o, String description) {
		IProject project = ((IReportProject) o).convert();
		// On a closed project the new text is dropped silently; nothing is logged.
		if (!ProjectHelper.isOpen(project))
			return;
		try {
			IProjectDescription descr = project.getDescription();
			descr.setComment(description);
			project.setDescription(descr, null);
		} catch (CoreException e) {
			Log.logger(this).error("Could not set description for project " + project.getName());
		}

	}

}
