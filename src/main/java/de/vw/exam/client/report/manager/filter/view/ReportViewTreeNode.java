/*
 * Node of the not-found tree. It carries segment data (name, position, type), a parent link, an
 * optional filter entry, and children keyed by a string built from name, position and type.
 * Children live in a HashMap, so getChildren returns them in no fixed order, and adding a child
 * under an existing key replaces the earlier one.
 */
package de.vw.exam.client.report.manager.filter.view;

import java.util.HashMap;

public class ReportViewTreeNode {

    /**
     * Set only on a node where an added entry's path ends; ReportViewFactory returns it unchanged
     * for such a node.
     */
    private ReportViewEntryType filterEntry;

    private HashMap<String, ReportViewTreeNode> children = new HashMap<String, ReportViewTreeNode>();

    private ReportViewTreeNode parent;

    private String name;

    /**
     * Defaults to position 1 and type 0 (group); the tree root keeps both.
     */
    private int position = 1;

    private int type = 0;

    public ReportViewTreeNode(final ReportViewEntryType entry) {
        this.filterEntry = entry;
    }

    public ReportViewEntryType getFilterEntry() {
        return this.filterEntry;
    }

    public void setFilterEntry(final ReportViewEntryType filterEntry) {
        this.filterEntry = filterEntry;
    }

    public ReportViewTreeNode getParent() {
        return this.parent;
    }

    public void setParent(final ReportViewTreeNode parent) {
        this.parent = parent;
    }

    public ReportViewTreeNode getChild(final Segment segment) {
        return this.children.get(convertToString(segment));
    }

    public ReportViewTreeNode[] getChildren() {
        return this.children.values().toArray(new ReportViewTreeNode[0]);
    }

    /**
     * The caller must set the item's parent, since this overload only stores it.
     */
    public void addChild(final Segment segment, final ReportViewTreeNode item) {
        this.children.put(convertToString(segment), item);
    }

    /**
     * Builds the child from the segment and links it to this node, unlike the other overload.
     */
    public void addChild(final Segment segment, final ReportViewEntryType element) {
        final ReportViewTreeNode item = new ReportViewTreeNode(element);
        item.setName(segment.getName());
        item.setPosition(segment.getPosition());
        item.setType(segment.getType());
        item.setParent(this);
        this.children.put(convertToString(segment), item);
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    private static String convertToString(final Segment s) {
        // For name A, position 2 and type 1, the key is "A_2_1".
        return s.getName() + "_" + s.getPosition() + "_" + s.getType();
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    public int getType() {
        return this.type;
    }

    public void setType(final int type) {
        this.type = type;
    }

}
