/*
 * Mutable tree node for the XML report import, holding a name, a flag that tells a report node
 * from a folder node, and an ordered child list. addChild grows the list and getChildren hands it
 * out directly.
 */
package de.vw.exam.client.report.manager.imp.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree to import: either a report (the path of its XML file) or a plain directory
 * (its name) that becomes a sub-project holding the child nodes.
 */
public class XMLReportImportTreeNode {

    private String name;

    private boolean reportDir;

    /**
     * Final and created with the node, so getChildren never returns null and an empty list marks a
     * leaf. Callers get the live list, so changes made through it alter the tree itself.
     */
    private final List<XMLReportImportTreeNode> children = new ArrayList<XMLReportImportTreeNode>();

    /**
     * @return the XML file path of a report node, the directory name of a folder node
     */
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return true if the node is a report (a directory holding the report's XML file)
     */
    public boolean isReportDir() {
        return reportDir;
    }

    public void setReportDir(final boolean reportDir) {
        this.reportDir = reportDir;
    }

    /**
     * Appends a child node.
     */
    public void addChild(final XMLReportImportTreeNode child) {
        children.add(child);
    }

    /**
     * @return true if the node has child nodes
     */
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * @return the child nodes in the order added
     */
    public List<XMLReportImportTreeNode> getChildren() {
        return children;
    }
}
