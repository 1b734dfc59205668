/*
 * Manages a fixed pool of Report Explorer view slots whose secondary ids are the strings "0" up to
 * count minus one. Each id sits in one of three deques: never shown, shown but empty, or in use,
 * and the in-use deque runs from least to most recently used. getView reuses an empty view first,
 * then an id never shown, and only then the least recently used view, whose old report
 * ReportExplorerManager closes.
 */
package de.vw.exam.client.report.manager.view;

import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;

public class ReportExplorerQueueManager {
    private int instanceCount = 0;
    private final Deque<String> freeIDs = new ArrayDeque<>();
    private final Deque<String> emptyViews = new ArrayDeque<>();
    private final Deque<String> viewsInUse = new ArrayDeque<>();
    /**
     * Views currently shown, keyed by secondary id.
     */
    private final HashMap<String, ReportExplorerView> viewMap = new HashMap<>();

    public ReportExplorerQueueManager(int count) {
        updateViewCount(count);
    }

    private String allocateID() {
        String id = emptyViews.pollFirst();
        if (id == null) {
            id = freeIDs.pollFirst();
            if (id == null) {
                // Example with ids "0" and "1" both in use: "0" is taken from the head and
                // re-added at the tail. With a count of zero, every deque is empty and removeFirst
                // throws NoSuchElementException.
                id = viewsInUse.removeFirst();
            }
        }
        viewsInUse.add(id);
        return id;
    }

    public ReportExplorerView getView() {
        String id = allocateID();
        IViewPart ref = RCPTools.showView("view.report.manager.reportExplorer.nonRestricted", id, IWorkbenchPage.VIEW_ACTIVATE);
        if (ref instanceof ReportExplorerView) {
            ReportExplorerView view = (ReportExplorerView) ref;
            viewMap.put(id, view);
            return view;
        }
        // When showView yields no ReportExplorerView, the id is parked among the empty views.
        freeId(id);
        return null;
    }

    private void freeId(String id) {
        if (viewsInUse.remove(id)) {
            emptyViews.add(id);
        }
    }

    public void freeView(ReportExplorerView view) {
        String id = view.getViewSite().getSecondaryId();
        viewMap.remove(id);
        freeId(id);
    }

    /**
     * Returns the views whose ids fall outside the new count so the caller can close them.
     * Example: going from 4 to 2 drops ids "2" and "3" from whichever deque holds them; going from
     * 2 to 4 adds them to the free ids.
     */
    public List<ReportExplorerView> updateViewCount(int count) {
        List<ReportExplorerView> result = new ArrayList<>();
        if (count < instanceCount) {
            for (int i = count; i < instanceCount; i++) {
                String id = String.valueOf(i);
                ReportExplorerView v = viewMap.remove(String.valueOf(id));
                if (v != null) {
                    result.add(v);
                }
                if (!freeIDs.remove(id) && !emptyViews.remove(id)) {
                    viewsInUse.remove(id);
                }
            }
        } else {
            for (int i = instanceCount; i < count; i++) {
                freeIDs.add(String.valueOf(i));
            }
        }

        instanceCount = count;
        return result;
    }

    public void reShowView(ReportExplorerView view) {
        String id = view.getViewSite().getSecondaryId();
        RCPTools.showView("view.report.manager.reportExplorer.nonRestricted", id, IWorkbenchPage.VIEW_ACTIVATE);
        refreshId(id);
        viewMap.put(id, view);
    }

    public void refreshId(ReportExplorerView view) {
        refreshId(view.getViewSite().getSecondaryId());
    }

    /**
     * Takes the id out of whichever deque holds it and appends it to the tail of viewsInUse,
     * making it the most recently used.
     */
    public void refreshId(String id) {
        if (!viewsInUse.remove(id) && !emptyViews.remove(id)) {
            freeIDs.remove(id);
        }
        viewsInUse.add(id);
    }
}
