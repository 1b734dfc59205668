/*
 * Ties the inherited column sorting to one table column and shows the current direction as the
 * sort arrow in the table header. Subclasses only compare the elements.
 */
package de.vw.exam.client.common.ui.viewer;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sorts a table viewer by one column when its header is clicked; subclasses compare the elements
 * in {@link #doCompare}. Clicks toggle between ascending and descending order.
 */
public abstract class TableColumnSorter extends ColumnSorter {

    /**
     * Kept so showSortIndicator can reach the owning table.
     */
    private final TableColumn column;

    /**
     * @param viewer the viewer to sort
     * @param column the column whose header starts the sorting
     */
    public TableColumnSorter(TableViewer viewer, TableColumn column) {
        // The unsorted state is left out, so clicks only toggle between the two directions.
        this(viewer, column, false);
    }

    /**
     * @param viewer the viewer to sort
     * @param column the column whose header starts the sorting
     * @param allowUnsorted whether a click on a descending column returns the viewer to the
     *            unsorted order instead of ascending
     */
    public TableColumnSorter(TableViewer viewer, TableColumn column, boolean allowUnsorted) {
        super(viewer, column, allowUnsorted);
        // The column is also handed to the superclass; this copy is only used for the header
        // arrow.
        this.column = column;
    }

    @Override
    void showSortIndicator(int swtDirection) {
        Table table = column.getParent();
        // SWT.NONE clears the sort column, so no header shows an arrow. Any other direction marks
        // this column, and because a table has a single sort column, the arrow leaves any column
        // sorted before.
        table.setSortColumn(swtDirection == SWT.NONE ? null : column);
        table.setSortDirection(swtDirection);
    }
}
