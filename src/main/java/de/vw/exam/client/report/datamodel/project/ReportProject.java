/*
 * Wraps an IProject as a report project and passes equality, hash and display name on to it, so
 * separately created wrappers of one project count as the same.
 */
package de.vw.exam.client.report.datamodel.project;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.PlatformObject;

/**
 * The report project of a workspace project. Equal to every ReportProject of the same project.
 */
public class ReportProject extends PlatformObject implements IReportProject {

    private final IProject project;

    /**
     * @param project
     *            the workspace project (or project stub)
     */
    public ReportProject(IProject project) {
        this.project = project;
    }

    @Override
    public IProject convert() {
        return project;
    }

    @Override
    public boolean equals(Object other) {
        // Also false for another IReportProject implementation, even one wrapping the same
        // project.
        return other instanceof ReportProject && project.equals(((ReportProject) other).project);
    }

    @Override
    public int hashCode() {
        return project.hashCode();
    }

    @Override
    public String toString() {
        return project.getName();
    }
}
