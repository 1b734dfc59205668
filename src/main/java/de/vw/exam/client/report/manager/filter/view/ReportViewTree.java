/*
 * Prefix tree of the entries that could not be resolved in the report, under a fixed-named root
 * that has no entry. addNode walks the segments, reusing the child keyed by name, position and
 * type or creating a new one, then stores the entry on the last node and returns it. Entries with
 * a common prefix share nodes, adding the same path again replaces the leaf's entry, and an entry
 * with no segments lands on the root.
 */
package de.vw.exam.client.report.manager.filter.view;

public class ReportViewTree {

    private ReportViewTreeNode root;

    public ReportViewTree() {
        this.root = new ReportViewTreeNode(null);
        this.root.setName("Not contained filter entries");
    }

    public ReportViewTreeNode addNode(final ReportViewEntryType entry) {

        ReportViewTreeNode current = this.root;
        for (final Segment segment : entry.getSegments()) {

            ReportViewTreeNode node = current.getChild(segment);

            if (node == null) {
                // create a new child
                node = new ReportViewTreeNode(null);
                node.setParent(current);
                node.setName(segment.getName());
                node.setPosition(segment.getPosition());
                node.setType(segment.getType());
                current.addChild(segment, node);
            }

            current = node;
        }

        current.setFilterEntry(entry);

        return current;
    }

    public ReportViewTreeNode getRoot() {
        return this.root;

    }
}
