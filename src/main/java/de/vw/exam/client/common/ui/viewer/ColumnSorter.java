/*
 * Base of header-click sorters: the constructor listens to the column's selection, headerClicked
 * steps through the directions, activate stores the direction and installs or removes this
 * comparator, and compare multiplies the subclass's ascending result by the direction. Subclasses
 * supply doCompare and draw the header indicator.
 */
package de.vw.exam.client.common.ui.viewer;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;

/**
 * Shared part of the table and tree column sorters: a click on the column header makes the sorter
 * the viewer's comparator, ascending first, and each further click reverses the order (or, where
 * allowed, goes from descending back to unsorted).
 */
abstract class ColumnSorter extends ViewerComparator {

    static final int ASCENDING = 1;
    static final int UNSORTED = 0;
    static final int DESCENDING = -1;

    private final ColumnViewer viewer;
    private final boolean allowUnsorted;
    private int direction = UNSORTED;

    ColumnSorter(ColumnViewer viewer, Item column, boolean allowUnsorted) {
        this.viewer = viewer;
        this.allowUnsorted = allowUnsorted;
        column.addListener(SWT.Selection, e -> headerClicked());
    }

    private void headerClicked() {
        // A click on a column that isn't the current comparator always restarts at ascending,
        // whatever direction it last had.
        if (viewer.getComparator() != this || direction == UNSORTED) {
            activate(ASCENDING);
        } else if (direction == ASCENDING) {
            activate(DESCENDING);
        } else {
            activate(allowUnsorted ? UNSORTED : ASCENDING);
        }
    }

    /**
     * Sorts the viewer by this column and marks the column in the header.
     *
     * @param order a positive value or {@link SWT#UP} for ascending, a negative value or
     *            {@link SWT#DOWN} for descending, 0 to remove the sorting
     */
    public void activate(int order) {
        // SWT.DOWN is tested before the sign because it is a positive constant that would
        // otherwise read as ascending.
        direction = order == SWT.DOWN || order < 0 ? DESCENDING : order > 0 ? ASCENDING : UNSORTED;
        if (direction == UNSORTED) {
            showSortIndicator(SWT.NONE);
            viewer.setComparator(null);
            return;
        }
        showSortIndicator(direction == ASCENDING ? SWT.UP : SWT.DOWN);
        // The comparator stays the same object, so the viewer is refreshed to re-sort in the new
        // direction.
        if (viewer.getComparator() == this) {
            viewer.refresh();
        } else {
            viewer.setComparator(this);
        }
    }

    /** @return 1 for ascending, -1 for descending, 0 if not sorting */
    int getDirection() {
        return direction;
    }

    @Override
    public int compare(Viewer v, Object e1, Object e2) {
        // E.g. doCompare returns -3 for a before b; descending makes it 3, so b comes first.
        return direction * doCompare(v, e1, e2);
    }

    /**
     * Compares two elements in ascending order of this column.
     */
    protected abstract int doCompare(Viewer viewer, Object e1, Object e2);

    /**
     * Shows the direction in the header: {@link SWT#UP}, {@link SWT#DOWN}, or {@link SWT#NONE}
     * to show no sort column.
     */
    abstract void showSortIndicator(int swtDirection);
}
