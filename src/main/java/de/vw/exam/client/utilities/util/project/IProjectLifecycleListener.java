package de.vw.exam.client.utilities.util.project;

import org.eclipse.core.resources.IProject;

/**
 * Is told when workspace projects are created, opened, closed or deleted.
 */
public interface IProjectLifecycleListener {

    /**
     * @param project the project that was created
     */
    void projectCreated(IProject project);

    /**
     * @param project the project that was opened
     */
    void projectOpened(IProject project);

    /**
     * @param project the project that was closed
     */
    void projectClosed(IProject project);

    /**
     * @param project the project that was deleted
     */
    void projectDeleted(IProject project);
}
