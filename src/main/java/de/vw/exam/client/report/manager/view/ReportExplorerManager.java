/*
 * Tracks which report each Report Explorer view shows and which editors belong to that view. It
 * keeps the views, their editors and the recent-report history in step as reports are opened,
 * closed or reloaded. A single lazily built instance listens to the preference store, to project
 * lifecycle events and to parts closing on the active page. Opening asks
 * ReportExplorerQueueManager for a view slot, closes whatever report that slot held, records the
 * new pairing and fires an open event. Closing fires a close event, closes the attached editors
 * and clears the view's input, with workbench calls run through syncExec on the display thread.
 */
package de.vw.exam.client.report.manager.view;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportRoot;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.api.util.ReportHistory;
import de.vw.exam.client.report.manager.api.util.ReportHistoryItem;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.internal.event.ReportExplorerEventService;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.listener.PartAdapter2;
import de.vw.exam.client.utilities.util.project.ProjectLifecycleNotifier;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.hibernate.LazyInitializationException;

public class ReportExplorerManager extends PartAdapter2 implements IPropertyChangeListener {
    /**
     * One entry per open report; opening a report into a view first closes the report that view
     * showed.
     */
    private final HashMap<Report, ReportExplorerView> reportViewMap = new HashMap<>();
    /**
     * Editors registered against each view; the list is created when a report is opened into the
     * view, and its editors are closed together with that report.
     */
    private final HashMap<ReportExplorerView, List<IEditorPart>> viewEditorMap = new HashMap<>();
    /**
     * Hands out view secondary ids and decides which view to reuse once all allowed views are
     * taken.
     */
    private final ReportExplorerQueueManager queueManager;

    private static ReportExplorerManager instance = null;

    /**
     * Reads the allowed number of views from the preferences and registers for preference and
     * project changes; the part listener is added only if an active page exists at that moment.
     */
    private ReportExplorerManager() {
        IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
        int instances = prefs.getInt("ReportExplorerInstances");
        queueManager = new ReportExplorerQueueManager(instances);

        prefs.addPropertyChangeListener(this);
        ProjectLifecycleNotifier.addPropertyChangeListener(this);
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            IWorkbenchPage page = RCPTools.getActivePage();
            if (page != null) {
                page.addPartListener(this);
            }
        });
    }

    /**
     * Built on the first call; later calls return the same instance.
     */
    public static ReportExplorerManager getInstance() {
        if (instance == null) {
            instance = new ReportExplorerManager();
        }
        return instance;
    }

    /**
     * Returns the view already showing the report, else a view from the queue manager with the
     * report opened in it, or null when no view could be shown.
     */
    public ReportExplorerView openReport(Report report) {
        ReportExplorerView view = reportViewMap.get(report);
        if (view != null) {
            // Brings the view to the front and marks its id as most recently used.
            queueManager.reShowView(view);
            // listed first under Recent Reports again (choosing it there took it off the list)
            ReportHistory.getInstance().add(report.getId(), report.getName(), report.getDbConnection().getProjectName());
            return view;
        }

        // May hand back a view that still shows another report; internalOpenReportIn closes that
        // report first.
        view = queueManager.getView();
        if (view != null) {
            return internalOpenReportIn(report, view);
        }

        return null;
    }

    /**
     * If the report is open in a different view, it is closed there first so that one report never
     * sits in two views.
     */
    public ReportExplorerView openReportIn(Report report, ReportExplorerView view) {
        ReportExplorerView otherView = reportViewMap.get(report);
        if (otherView != null) {
            // Views are compared by secondary id, the key the queue manager uses.
            if (otherView.getViewSite().getSecondaryId().equals(view.getViewSite().getSecondaryId())) {
                return otherView;
            } else {
                closeReport(report);
            }
        }
        // Marks the target view's id as most recently used, so it is the last one to be reused.
        queueManager.refreshId(view);

        return internalOpenReportIn(report, view);
    }

    /**
     * The report the view currently shows is closed before the maps are updated, so its editors
     * close and its map entries are dropped.
     */
    private ReportExplorerView internalOpenReportIn(Report report, ReportExplorerView view) {
        Object input = view.getTreeViewer().getInput();
        if (input != null) {
            Report openReport = ((ReportRoot) input).getReport();
            internalCloseReport(openReport);
        }

        ReportHistoryItem r = new ReportHistoryItem(report.getId(), report.getName(), report.getDbConnection()
                .getProjectName());
        // Removing and then adding at index 0 moves the report to the top of the history instead
        // of listing it twice.
        ReportHistory.getInstance().remove(r);

        internalOpenReport(report, view);
        view.updateView(new ReportRoot(report));
        ReportHistory.getInstance().add(r, 0);

        ReportExplorerEventService svc = (ReportExplorerEventService) Reportmanager.getReportEventService();
        // Open events carry code 0, while both close paths fire code 1.
        svc.fireEvent(view, report, 0);
        return view;
    }

    private void internalOpenReport(Report report, ReportExplorerView view) {
        reportViewMap.put(report, view);
        // Replaces any earlier editor list for this view with an empty one.
        viewEditorMap.put(view, new ArrayList<IEditorPart>());
    }

    /**
     * Public close: also returns the view's id to the queue manager as an empty view, unlike the
     * internal close used when a view is reused.
     */
    public void closeReport(Report report) {
        ReportExplorerView view = reportViewMap.get(report);
        if (view != null) {
            queueManager.freeView(view);
            internalCloseReport(report);
        }
    }

    /**
     * Does nothing if the report is not open; listeners are told before the editors close and the
     * view is cleared.
     */
    private void internalCloseReport(Report report) {
        ReportExplorerView view = reportViewMap.get(report);
        if (view == null) {
            return;
        }

        ReportExplorerEventService svc = (ReportExplorerEventService) Reportmanager.getReportEventService();
        svc.fireEvent(view, report, 1);

        try {
            List<IEditorPart> list = viewEditorMap.remove(view);
            if (list != null && list.size() > 0) {
                closeEditorReferences(list.toArray(new IEditorPart[list.size()]));
            }

            // Static overload: clears the tree input on the display thread.
            closeReport(view);
        } finally {
            // Sits in finally so the report leaves the map even if closing the editors or clearing
            // the view throws.
            reportViewMap.remove(report);
        }
    }

    /**
     * Editors for a report that is not open are ignored, as are editors for a view that has no
     * list.
     */
    public void addEditorReference(Report report, IEditorPart part) {
        ReportExplorerView view = reportViewMap.get(report);
        if (view != null) {
            addEditorReference(view, part);
        }
    }

    public void addEditorReference(ReportExplorerView view, IEditorPart part) {
        List<IEditorPart> partList = viewEditorMap.get(view);
        if (partList != null) {
            partList.add(part);
        }
    }

    /**
     * Stops at the first list that held the editor.
     */
    public void removeEditorReference(IEditorPart part) {
        Iterator<List<IEditorPart>> iterator = viewEditorMap.values().iterator();
        while (iterator.hasNext()) {
            List<IEditorPart> list = iterator.next();
            if (list.remove(part)) {
                return;
            }
        }
    }

    public void refreshReportExplorer(Report report) {
        ReportExplorerView view = reportViewMap.get(report);
        if (view != null) {
            view.refresh();
        }
    }

    public ReportExplorerView getReportExplorer(Report report) {
        return reportViewMap.get(report);
    }

    private static void closeEditorReferences(final IEditorPart[] partList) {
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            IWorkbenchPage page = RCPTools.getActivePage();
            if (page != null) {
                for (IEditorPart part : partList) {
                    // The true flag asks for dirty editor contents to be saved before closing.
                    page.closeEditor(part, true);
                }
            }
        });
    }

    private static void closeReport(final ReportExplorerView view) {
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            try {
                view.getTreeViewer().setInput(null);
                view.refresh();
            } catch (LazyInitializationException e) {
                e.printStackTrace();
            }
        });
    }

    /*
     * Property change events
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String key;
        String property = event.getProperty();
        // Report Explorer views count
        key = "ReportExplorerInstances";
        // Example: lowering the count from 4 to 2 makes the queue manager return the views with
        // ids 2 and 3; each one holding a report has that report closed and is hidden.
        if (property.equals(key)) {
            int instances = Activator.getDefault().getPreferenceStore().getInt(key);
            List<ReportExplorerView> toBeClosed = queueManager.updateViewCount(instances);
            for (ReportExplorerView view : toBeClosed) {
                Object input = view.getTreeViewer().getInput();
                if (input != null) {
                    Report openReport = ((ReportRoot) input).getReport();
                    internalCloseReport(openReport);
                    closeView(view);
                }
            }
            return;
        }
        // db connection
        if (property.equals("dbconnection")) {
            Object source = event.getSource();
            if (!(source instanceof IProject))
                return;
            IProject project = (IProject) source;
            if (!ProjectHelper.hasReportProjectNature(project))
                return;
            if (!(event.getOldValue() instanceof DbConnection))
                return;
            if (!(event.getNewValue() instanceof DbConnection))
                return;
            reloadReferencesForProject(project);
            return;
        }
    }

    private static void closeView(final ReportExplorerView view) {
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            IWorkbenchPage page = RCPTools.getActivePage();
            if (page != null) {
                page.hideView(view);
            }
        });
    }

    @Override
    public void partClosed(IWorkbenchPartReference partRef) {
        // Passing false avoids restoring a part that was never created.
        IWorkbenchPart part = partRef.getPart(false);
        if (!(part instanceof ReportExplorerView))
            return;
        ReportExplorerView view = (ReportExplorerView) part;
        // The outer finally frees the view's id even when the view had no input or no report, or
        // when firing the event failed; the input is not cleared because the view is going away.
        try {
            Object input = view.getTreeViewer().getInput();
            if (input == null)
                return;
            Report report = ((ReportRoot) input).getReport();
            if (report == null)
                return;

            ReportExplorerEventService svc = (ReportExplorerEventService) Reportmanager.getReportEventService();
            svc.fireEvent(view, report, 1);

            try {
                List<IEditorPart> list = viewEditorMap.remove(view);
                if (list != null && list.size() > 0) {
                    closeEditorReferences(list.toArray(new IEditorPart[list.size()]));
                }
            } finally {
                reportViewMap.remove(report);
            }
        } finally {
            queueManager.freeView(view);
        }
    }

    /**
     * Closes every open report whose connection equals the given one or belongs to the same
     * project; a null connection does nothing.
     */
    public void closeReferencesForDbConnection(DbConnection connection) {
        if (connection == null)
            return;
        // Reports are collected first because closeReport removes entries from reportViewMap,
        // which this loop iterates.
        List<Report> toClose = new ArrayList<>();
        IProject project = connection.getProject();
        for (Report report : reportViewMap.keySet()) {
            DbConnection rc = report.getDbConnection();
            if (rc.equals(connection) || (project != null && project.equals(rc.getProject()))) {
                toClose.add(report);
            }
        }
        for (Report report : toClose) {
            closeReport(report);
        }
    }

    /**
     * Replaces each open report of the project with the same report loaded through the project's
     * current connection, keeping the same view.
     */
    public void reloadReferencesForProject(IProject project) {
        if (project == null)
            return;

        // gather data
        List<Map.Entry<Report, ReportExplorerView>> toReload = new ArrayList<>();
        // The old connections are kept so their reports can be closed if no usable new connection
        // exists.
        Set<DbConnection> oldConnections = new HashSet<>();
        for (Map.Entry<Report, ReportExplorerView> entry : reportViewMap.entrySet()) {
            Report report = entry.getKey();
            DbConnection oldCon = report.getDbConnection();
            IProject rp = oldCon.getProject();
            if (project.equals(rp)) {
                oldConnections.add(oldCon);
                toReload.add(entry);
            }
        }
        if (toReload.isEmpty())
            return;

        // All reloads run in one transaction; a report missing from the new database is closed,
        // and the rest are re-keyed in reportViewMap and shown again.
        DbConnection newCon = DbFactory.getDbConnection(project);
        if (newCon != null && !newCon.isInError()) {
            DbSession session = newCon.createSession();
            try {
                session.beginTransaction();
                session.setAutoFlushAtCommit(false);
                for (Map.Entry<Report, ReportExplorerView> entry : toReload) {
                    Report oldReport = entry.getKey();
                    Report newReport = oldReport.reload(session);
                    if (newReport == null) {
                        // not in new connection: close
                        closeReport(oldReport);
                    } else {
                        ReportExplorerView view = entry.getValue();
                        // The view's list in viewEditorMap is left as it is, so its editors stay
                        // attached.
                        reportViewMap.remove(oldReport);
                        // open new
                        reportViewMap.put(newReport, view);
                        view.updateView(new ReportRoot(newReport));
                    }
                }
                session.commitTransaction();
            } finally {
                // Still inside a transaction only when the commit was not reached, for example
                // because a reload threw; the transaction is then rolled back.
                if (session.isInsideTransaction()) {
                    session.rollbackTransaction();
                }
            }

        } else {
            // With no new connection, or one in error, every report on the project's old
            // connections is closed.
            for (DbConnection oldCon : oldConnections) {
                closeReferencesForDbConnection(oldCon);
            }
        }
    }

}
