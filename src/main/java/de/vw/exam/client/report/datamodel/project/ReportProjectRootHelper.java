/*
 * Lazily creates the shared ReportProjectRoot on the first getRoot call, scanning the workspace
 * once; every later call returns that same root, which then tracks changes itself.
 */
package de.vw.exam.client.report.datamodel.project;

/**
 * Holds the one {@link ReportProjectRoot} of the application.
 */
public final class ReportProjectRootHelper {

    private static final ReportProjectRootHelper INSTANCE = new ReportProjectRootHelper();

    private ReportProjectRoot root;

    private ReportProjectRootHelper() {
    }

    /**
     * @return the helper
     */
    public static ReportProjectRootHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @return the root, filled with the workspace's report projects on first use
     */
    public synchronized ReportProjectRoot getRoot() {
        // Synchronized so that concurrent first calls still build only one root.
        if (root == null) {
            root = new ReportProjectRoot(ProjectHelper.getProjects());
        }
        return root;
    }
}
