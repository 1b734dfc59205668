package de.vw.exam.client.common.ui.viewer;

/**
 * A part whose tree can be expanded or collapsed as a whole (see the expand/collapse all actions).
 */
public interface IExpandCollapse {

    /** Expands all elements of the tree, as far as possible. */
    void expandAll();

    /** Collapses all elements of the tree. */
    void collapseAll();
}
