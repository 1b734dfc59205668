/*
 * Turns an element checked in the selection tree back into a path-based filter entry. The entry is
 * a list of segments, each holding a name, a 1-based count among same-named siblings of the same
 * kind, and a type (0 group, 1 test). Groups and tests are reloaded in a fresh session, and their
 * ancestry is built by recursing up through each parent and counting the matching children that
 * the parent's workbench adapter returns. The top group, which has no parent, is never a segment.
 * Not-found tree nodes reuse their stored entry or rebuild the path from their own fields.
 */
package de.vw.exam.client.report.manager.filter.view;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ReportViewFactory {

    private ReportViewFactory() {
        // private constructor
    }

    /**
     * Returns null for reports, for types not handled here, for a tree node that has neither an
     * entry nor a parent (the not-found root), and for a test not found among its group's adapter
     * children.
     */
    public static ReportViewEntryType createFilterEntry(final Object o) {
        if (o instanceof Report) {
            // we skip reports
            return null;
        } else if (o instanceof Grp) {

            Grp grp = ((Grp) o);
            DbSession session = grp.getDbConnection().createSession();
            // Auto-flush is off and the commit sits in finally, so the read-only transaction is
            // closed even when building the path throws.
            session.setAutoFlushAtCommit(false);

            try {
                session.beginTransaction();
                // Reloading binds the group to this session before its parent and siblings are
                // read.
                grp = grp.reload(session);

                // type 0: group
                final ReportViewEntryType result = new ReportViewEntryType(getGroupHierarchy(grp), 0);
                return result;
            } finally {
                session.commitTransaction();
            }
        } else if (o instanceof Test) {

            Test test = ((Test) o);
            DbSession session = test.getDbConnection().createSession();

            session.setAutoFlushAtCommit(false);

            try {
                session.beginTransaction();
                test = test.reload(session);

                final Grp parent = test.getGrp();
                final String name = test.getName();
                // Counts same-named tests up to and including the target; for children Test A,
                // Test B and Test A (the target), the target's position is 2.
                int position = 0;
                ReportViewEntryType result = null;

                final IWorkbenchAdapter adapter = Platform.getAdapterManager().getAdapter(parent,
                        IWorkbenchAdapter.class);
                if (adapter != null) {
                    final Object[] children = adapter.getChildren(parent);

                    for (final Object child : children) {
                        if (child instanceof Test) {
                            final Test current = (Test) child;
                            if (current.getName().equals(test.getName())) {
                                // The loop runs to the end, but result keeps the segment built at
                                // the match.
                                position++;
                            }
                            if (current.equals(test)) {
                                // position found, type 1: test
                                final Segment s = new Segment(name, position, 1);
                                // The top group is never a segment, so a test directly below it
                                // starts the path.
                                final List<Segment> segments = (parent.getParent() == null)
                                        ? new ArrayList<Segment>() : getGroupHierarchy(parent);
                                segments.add(s);
                                result = new ReportViewEntryType(segments, 1);
                            }
                        }
                    }
                    return result;
                } else {
                    return result;
                }
            } finally {
                session.commitTransaction();
            }
        } else if (o instanceof ReportViewTreeNode) {

            final ReportViewTreeNode node = (ReportViewTreeNode) o;
            // A stored entry from the not-found tree is returned unchanged, so an entry that could
            // not be resolved is saved again exactly as it was loaded.
            if (node.getFilterEntry() != null) {

                return node.getFilterEntry();
            } else if (node.getParent() != null) {

                final ReportViewEntryType t = new ReportViewEntryType(getNodeHierarchy(node), node.getType());
                return t;
            }
        }

        return null;
    }

    /**
     * Builds a mutable list of segments from the highest group below the top group down to the
     * given group, using the same count as for tests; for top > X > Y it yields [X pos 1 type 0, Y
     * pos 1 type 0]. Returns null when there is no adapter or the group is not among its parent's
     * children, and expects a group that has a parent.
     */
    private static List<Segment> getGroupHierarchy(Grp group) {
        final Grp parent = group.getParent();
        final String name = group.getName();
        int position = 0;
        final IWorkbenchAdapter adapter = Platform.getAdapterManager().getAdapter(parent,
                IWorkbenchAdapter.class);
        if (adapter != null) {
            final Object[] children = adapter.getChildren(parent);

            for (final Object child : children) {
                if (child instanceof Grp) {
                    final Grp current = (Grp) child;
                    if (current.getName().equals(group.getName())) {
                        position++;
                    }

                    if (current.equals(group)) {
                        // position found, type 0: group
                        final Segment s = new Segment(name, position, 0);
                        // A parent without a parent is the top group, which ends the recursion
                        // without contributing a segment.
                        if (parent.getParent() == null) {
                            final List<Segment> result = new ArrayList<Segment>();
                            result.add(s);
                            return result;
                        }
                        final List<Segment> segments = getGroupHierarchy(parent);
                        segments.add(s);
                        return segments;
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Recursion stops at a node whose parent is the tree root, so the "Not contained filter
     * entries" root never becomes a segment; a node with no parent yields just its own segment.
     */
    private static List<Segment> getNodeHierarchy(ReportViewTreeNode node) {
        final ReportViewTreeNode parent = node.getParent();
        final Segment s = new Segment(node.getName(), node.getPosition(), node.getType());

        if ((parent == null) || (parent.getParent() == null)) {
            // we finished the construction
            final List<Segment> result = new ArrayList<Segment>();
            result.add(s);
            return result;
        }

        final List<Segment> segments = getNodeHierarchy(parent);
        segments.add(s);
        return segments;
    }
}
