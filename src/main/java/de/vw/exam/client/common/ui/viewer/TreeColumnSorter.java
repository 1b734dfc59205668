/*
 * Ties the inherited column sorting to one tree column and shows the current direction as the sort
 * arrow in the tree header. Subclasses only compare the elements.
 */
package de.vw.exam.client.common.ui.viewer;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Sorts a tree viewer (the children of every node) by one column when its header is clicked;
 * subclasses compare the elements in {@link #doCompare}. Clicks toggle between ascending and
 * descending order.
 */
public abstract class TreeColumnSorter extends ColumnSorter {

    private final TreeColumn column;

    /**
     * @param viewer the viewer to sort
     * @param column the column whose header starts the sorting
     */
    public TreeColumnSorter(TreeViewer viewer, TreeColumn column) {
        // Passes false, so clicks never return the tree to its unsorted order.
        super(viewer, column, false);
        this.column = column;
    }

    @Override
    void showSortIndicator(int swtDirection) {
        Tree tree = column.getParent();
        // SWT.NONE clears the sort column and hides the arrow; otherwise this column becomes the
        // tree's only sorted column, in the given direction.
        tree.setSortColumn(swtDirection == SWT.NONE ? null : column);
        tree.setSortDirection(swtDirection);
    }
}
