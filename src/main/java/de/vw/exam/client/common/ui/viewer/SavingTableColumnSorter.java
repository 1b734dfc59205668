/*
 * Adds a caller-chosen column id and a read-out of the current direction to the table column
 * sorter, so a view can save both and hand them back to restore the sort. It stays abstract, so
 * subclasses still supply the comparison.
 */
package de.vw.exam.client.common.ui.viewer;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Table column sorter that tells which column and order it sorts by, so a view can store them and
 * pass them to {@link #activate(int)} of the same column next time.
 */
public abstract class SavingTableColumnSorter extends TableColumnSorter {

    /**
     * Never interpreted here; it is only handed back by getType.
     */
    private final int type;

    /**
     * @param viewer the viewer to sort
     * @param column the column whose header starts the sorting
     * @param type the caller's id of the column
     */
    public SavingTableColumnSorter(TableViewer viewer, TableColumn column, int type) {
        // Uses the two-argument form, so a click never returns to the unsorted order.
        super(viewer, column);
        this.type = type;
    }

    /** @return the column id given to the constructor */
    public int getType() {
        return type;
    }

    /** @return 1 for ascending, -1 for descending, 0 if not sorting */
    public int getCurrentSortOrder() {
        return getDirection();
    }
}
