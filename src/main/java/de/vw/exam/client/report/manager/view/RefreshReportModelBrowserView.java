/*
 * refresh and clearAndRefresh both go through run, which posts one asyncExec task to the workbench
 * display. That task walks every window and page, finds the Report Model Browser by its view id,
 * optionally clears its tree selection, and calls updateView. Nothing is posted when no workbench
 * is running, and the task quits if the workbench is closing by the time it runs.
 */
package de.vw.exam.client.report.manager.view;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Refreshes the open Report Model Browser views from any thread (the work is done later in the UI
 * thread).
 */
public final class RefreshReportModelBrowserView {

    private static final String VIEW_ID = "view.report.manager.reportModelBrowser.nonRestricted";

    private RefreshReportModelBrowserView() {
    }

    /**
     * Reloads tree and table of every open Report Model Browser, keeping the tree selection.
     */
    public static void refresh() {
        run(false);
    }

    /**
     * Clears the tree selection (and with it the table) of every open Report Model Browser, then
     * reloads them; used when the selected elements are being moved away.
     */
    public static void clearAndRefresh() {
        run(true);
    }

    private static void run(final boolean clear) {
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        // asyncExec queues the work on the UI thread and returns at once, so callers on any thread
        // never block, and the views update some time later.
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
            if (PlatformUI.getWorkbench().isClosing()) {
                return;
            }
            for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                for (final IWorkbenchPage page : window.getPages()) {
                    final IViewPart part = page.findView(VIEW_ID);
                    if (part instanceof ReportModelBrowserView) {
                        final ReportModelBrowserView view = (ReportModelBrowserView) part;
                        // Skips a view whose tree viewer is not created yet or whose control is
                        // disposed, since SWT widgets fail when used after disposal.
                        if (view.getTreeViewer() == null || view.getTreeViewer().getControl().isDisposed()) {
                            continue;
                        }
                        if (clear) {
                            view.getTreeViewer().setSelection(StructuredSelection.EMPTY);
                        }
                        view.updateView();
                    }
                }
            }
        });
    }
}
