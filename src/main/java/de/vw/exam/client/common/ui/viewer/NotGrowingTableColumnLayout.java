/*
 * Reports a preferred width from the column widths but a height of only the table's header and
 * trim, so a long table gets no taller than the space its parent gives it and scrolls inside it.
 */
package de.vw.exam.client.common.ui.viewer;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

/**
 * Table column layout whose preferred height leaves out the rows: a table with many rows does
 * not make its parent (e.g. a form) taller, but scrolls within the space it is given.
 */
public class NotGrowingTableColumnLayout extends TableColumnLayout {

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        Point size = super.computeSize(composite, wHint, hHint, flushCache);
        // Only an unconstrained height is replaced; when the parent passes a height hint, the
        // result of the column layout stands unchanged.
        if (hHint == SWT.DEFAULT) {
            // The table is the composite's only child, as the column layout requires.
            Table table = (Table) composite.getChildren()[0];
            // Trimming a client area whose height is just the header gives the header plus the
            // frame the table adds around it, and leaves out all row heights.
            size.y = table.computeTrim(0, 0, 0, table.getHeaderHeight()).height;
        }
        return size;
    }
}
