/*
 * Resolves the segment paths of a saved report view back to entities of a report, so they can be
 * pre-checked in the selection tree. translate reloads the report in one session, then walks each
 * entry's segments down from the top group. A matched entity is mapped to its entry in
 * filterEntries. Unmatched entries, or every entry when there is no report, go into the not-found
 * tree, and their leaf nodes are mapped instead. Only translate fills the map and the tree, so it
 * must run before either is read.
 */
package de.vw.exam.client.report.manager.filter.view;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.HashMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ReportViewRoot {

    /**
     * Replaced by the instance reloaded in translate, which is what getReport then returns.
     */
    private Report report;

    private final ReportViewTree notFoundTree;

    private final ReportView view;

    /**
     * Keys are either reloaded model entities or not-found tree nodes, and values are the original
     * entries; the wizard checks exactly these keys.
     */
    private final HashMap<Object, ReportViewEntryType> filterEntries = new HashMap<Object, ReportViewEntryType>();

    public ReportViewRoot(final Report report, final ReportView view) {
        this.report = report;
        this.view = view;
        this.notFoundTree = new ReportViewTree();
    }

    /**
     * Does nothing when the view is null; the monitor's total work equals the number of filtered
     * entities, with one tick each.
     */
    public void translate(final SubMonitor monitor) {
        if (this.view == null) {
            return;
        }
        if (monitor != null) {
            monitor.beginTask("Initializing selection tree...", this.view.getFilteredEntities().size());
        }
        DbSession session = null;
        try {
            if (this.report != null) {
                session = this.report.getDbConnection().createSession();
                session.setAutoFlushAtCommit(false);
                session.beginTransaction();
                this.report = this.report.reload(session);
            }
            for (final ReportViewEntryType entry : this.view.getFilteredEntities()) {
                if (this.report != null) {
                    translate1(session, entry);
                } else {
                    this.addToNotFoundTree(entry);
                }
                if (monitor != null) {
                    monitor.worked(1);
                }
            }
        } finally {
            // A session exists only when a report was set, so the commit is skipped otherwise.
            if (session != null) {
                session.commitTransaction();
            }
        }
    }

    private void translate1(final DbSession session, final ReportViewEntryType entry) {
        // The walk starts at the report and moves to the first group without a parent if there is
        // one; segments are resolved from that group's children.
        ReportModelEntity current = this.report;

        for (final Grp g : this.report.getGrps()) {
            if (g.getParent() == null) {
                current = g;
                break;
            }
        }

        for (final Segment segment : entry.getSegments()) {
            final IWorkbenchAdapter adapter = Platform.getAdapterManager().getAdapter(current,
                    IWorkbenchAdapter.class);
            if (adapter == null) {
                // A level without an adapter skips that segment and keeps current, so the next
                // segment is looked up among the same children.
                continue;
            }
            final Object[] children = adapter.getChildren(current);
            current = translate2(segment, children);
            if (current == null) {
                break;
            }
        }

        if (current != null) {
            // The resolved entity is reloaded into this session so that the map key is a
            // session-bound instance.
            current = current.reload(session);
            this.filterEntries.put(current, entry);
        } else {
            this.addToNotFoundTree(entry);
        }
    }

    /**
     * Returns the position-th child whose kind and name match the segment. For segment "A",
     * position 2, type 1 and children [Test A, Grp A, Test A], it returns the second Test A,
     * because the group is not counted. A position of 0, or one beyond the count, gives null.
     */
    private static ReportModelEntity translate2(final Segment segment, final Object[] children) {
        int grpCount = 0;
        int testCount = 0;
        for (final Object o : children) {
            // type 0: group, type 1: test
            if ((segment.getType() == 0) && (o instanceof Grp)
                    && segment.getName().equals(((Grp) o).getName())) {
                grpCount++;
                if (grpCount == segment.getPosition()) {
                    // we found an entry
                    return (ReportModelEntity) o;
                }
            } else if ((segment.getType() == 1) && (o instanceof Test)
                    && segment.getName().equals(((Test) o).getName())) {
                testCount++;
                if (testCount == segment.getPosition()) {
                    // we found an entry
                    return (ReportModelEntity) o;
                }

            }
        }
        return null;
    }

    private void addToNotFoundTree(final ReportViewEntryType entry) {
        // The node, not an entity, becomes the key, so checking this node in the viewer maps back
        // to the unresolved entry.
        final ReportViewTreeNode node = this.notFoundTree.addNode(entry);
        this.filterEntries.put(node, entry);
    }

    public Report getReport() {
        return this.report;
    }

    public void setReport(final Report report) {
        this.report = report;
    }

    public ReportViewTree getNotFoundTree() {
        return this.notFoundTree;
    }

    public HashMap<Object, ReportViewEntryType> getFilterEntries() {
        return this.filterEntries;
    }
}
