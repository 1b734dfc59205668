/*
 * Scans the workspace for report projects and wraps each match in a new ReportProject.
 * hasReportProjectNature is the single test every lookup goes through. getProjects applies it to
 * all workspace projects, getOpenReportProjects filters that result, and the name and IProject
 * lookups apply it to one project. Wrappers are created fresh on every call, so callers compare
 * them with equals, not identity.
 */
package de.vw.exam.client.report.datamodel.project;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

import de.vw.exam.client.utilities.hibernate.project.configuration.ProjectConfigurationHelper;

/**
 * Finds the report projects of the workspace.
 */
public final class ProjectHelper {

    /** The nature of report projects. */
    public static final String NATURE_ID = "de.exam.reportmanager.EXAMReportProject";

    /**
     * Holds only static methods; no instance is ever made.
     */
    private ProjectHelper() {
    }

    /**
     * An open project is a report project if it has the report project nature; the nature of a
     * closed project can't be read, so there the project configuration file decides.
     */
    public static boolean hasReportProjectNature(IProject project) {
        if (project == null || !project.exists()) {
            return false;
        }
        if (!project.isOpen()) {
            return ProjectConfigurationHelper.isProjectConfigurationFileExisting(project);
        }
        try {
            return project.hasNature(NATURE_ID);
        } catch (CoreException e) {
            // A nature that can't be read counts as not a report project instead of failing the
            // lookup.
            return false;
        }
    }

    /**
     * @return all report projects of the workspace, open and closed, in workspace order
     */
    public static IReportProject[] getProjects() {
        List<IReportProject> result = new ArrayList<>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (hasReportProjectNature(project)) {
                // Builds new wrappers on each call; equality by the wrapped project makes them
                // interchangeable with earlier ones.
                result.add(new ReportProject(project));
            }
        }
        return result.toArray(new IReportProject[0]);
    }

    /**
     * @return the open report projects of the workspace
     */
    public static IReportProject[] getOpenReportProjects() {
        List<IReportProject> result = new ArrayList<>();
        for (IReportProject project : getProjects()) {
            // Goes through the full report-project scan first, so the nature test also runs for
            // closed projects that are then dropped.
            if (project.convert().isOpen()) {
                result.add(project);
            }
        }
        return result.toArray(new IReportProject[0]);
    }

    /**
     * @return the report project of that name, null if there is none
     */
    public static IReportProject getReportProjectNamed(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // The workspace root hands out a handle even for a name with no project behind it; the
        // exists check in hasReportProjectNature then turns that into null.
        return getReportProjectForIProject(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
    }

    /**
     * @return the report project of the workspace project, null if it is none
     */
    public static IReportProject getReportProjectForIProject(IProject project) {
        return hasReportProjectNature(project) ? new ReportProject(project) : null;
    }
}
