/*
 * Static, null-tolerant lookups of workspace projects: one tells whether a project handle is
 * usable, the other turns a name into an existing project or null.
 */
package de.vw.exam.client.utilities.util.project;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Workspace project helpers.
 */
public final class ProjectHelper {

    private ProjectHelper() {
    }

    /**
     * @param project a project, may be null
     * @return true if the project exists and is open
     */
    public static boolean isOpen(final IProject project) {
        return project != null && project.isOpen();
    }

    /**
     * @param name the project name
     * @return the workspace project of that name, or null if there is none
     */
    public static IProject getProjectNamed(final String name) {
        final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // The workspace root hands out a handle even for a name with no project, so existence is
        // checked here to return null instead.
        return project.exists() ? project : null;
    }
}
