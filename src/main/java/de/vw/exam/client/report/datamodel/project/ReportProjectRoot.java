/*
 * Keeps a synchronized, growable list of report projects, seeded once from the workspace and then
 * updated by create and delete notifications. Readers get array snapshots that later changes don't
 * affect.
 */
package de.vw.exam.client.report.datamodel.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.PlatformObject;

/**
 * The root of all report projects (the input of the report project trees). Starts with the report
 * projects of the workspace and follows the projects created, renamed and deleted in the
 * application.
 */
public class ReportProjectRoot extends PlatformObject {

    private final List<IReportProject> projects;

    ReportProjectRoot(IReportProject[] projects) {
        // Copies into an ArrayList because a list from Arrays.asList alone can't grow or shrink.
        this.projects = new ArrayList<>(Arrays.asList(projects));
    }

    /**
     * @return the report projects, open and closed
     */
    public synchronized IReportProject[] getProjects() {
        return projects.toArray(new IReportProject[0]);
    }

    /**
     * Adds a new (or renamed) report project.
     */
    public synchronized void projectCreated(IProject project) {
        IReportProject reportProject = new ReportProject(project);
        // The contains check uses ReportProject equality, so a second notification for the same
        // project adds nothing.
        if (!projects.contains(reportProject)) {
            projects.add(reportProject);
        }
    }

    /**
     * Removes a deleted (or renamed) report project.
     */
    public synchronized void projectDeleted(IProject project) {
        // A fresh wrapper finds the stored one because ReportProject equality goes by the wrapped
        // project.
        projects.remove(new ReportProject(project));
    }
}
