/*
 * System UIJob that refreshes one JFace StructuredViewer when it runs. Because it is a system job
 * it stays out of the progress UI, and it reports OK whether or not the refresh happened.
 */
package de.vw.exam.client.report.manager.view;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.ui.progress.UIJob;

/**
 * Refreshes a viewer in the UI thread, once the job is run; does nothing if the viewer's control
 * is gone by then.
 */
public class RefreshViewerJob extends UIJob {

    private final StructuredViewer viewer;

    /**
     * @param viewer the viewer to refresh
     */
    public RefreshViewerJob(final StructuredViewer viewer) {
        super("Refresh Report Model Browser");
        this.viewer = viewer;
        setSystem(true);
    }

    @Override
    public IStatus runInUIThread(final IProgressMonitor monitor) {
        // The control can be disposed between scheduling and running, and a disposed viewer cannot
        // be refreshed.
        if (viewer.getControl() != null && !viewer.getControl().isDisposed()) {
            viewer.refresh();
        }
        return Status.OK_STATUS;
    }
}
