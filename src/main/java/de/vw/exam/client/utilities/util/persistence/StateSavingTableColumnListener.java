/*
 * SWT control listener for one table column. Whenever the column changes, it writes the column's
 * current width and the whole table's column order through a DialogSettingsPersistenceContext.
 */
package de.vw.exam.client.utilities.util.persistence;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Added to a table column, stores the column's width when it is resized and the table's column
 * order when it is moved.
 */
public class StateSavingTableColumnListener implements ControlListener {

    private final DialogSettingsPersistenceContext context;
    private final String widthKey;
    private final String orderKey;

    /**
     * @param context where the values are stored
     * @param widthKey key of this column's width
     * @param orderKey key of the table's column order
     */
    public StateSavingTableColumnListener(final DialogSettingsPersistenceContext context, final String widthKey,
            final String orderKey) {
        this.context = context;
        this.widthKey = widthKey;
        this.orderKey = orderKey;
    }

    @Override
    public void controlResized(final ControlEvent e) {
        // Works only when registered on a TableColumn; the cast fails for any other widget.
        context.setInt(widthKey, ((TableColumn) e.widget).getWidth());
    }

    @Override
    public void controlMoved(final ControlEvent e) {
        // Moving one column changes the positions of the others, so the parent table's full order
        // array is stored rather than this column's index.
        context.setIntArray(orderKey, ((TableColumn) e.widget).getParent().getColumnOrder());
    }
}
