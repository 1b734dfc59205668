// Stands in for Nebula XYGraph's grid figure (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

/**
 * Draws the major grid lines of an axis across the plot area while the axis shows its major grid.
 * It stays visible when the axis itself is hidden.
 */
public class Grid extends Figure {

    private final Axis axis;

    Grid(Axis axis) {
        this.axis = axis;
    }

    @Override
    protected void paintFigure(Graphics g) {
        if (!axis.isShowMajorGrid()) {
            return;
        }
        Rectangle b = getBounds();
        g.setForegroundColor(axis.getMajorGridColor());
        // Lines are always dotted here; Nebula's Grid draws them dashed or solid according to the
        // axis' dash setting.
        g.setLineStyle(SWT.LINE_DOT);
        int length = Math.max(1, (axis.isHorizontal() ? b.width : b.height) - 1);
        for (double tick : axis.ticks(false, length)) {
            int pos = axis.getValuePosition(tick, false);
            if (axis.isHorizontal()) {
                g.drawLine(pos, b.y, pos, b.bottom() - 1);
            } else {
                g.drawLine(b.x, pos, b.right() - 1, pos);
            }
        }
    }
}
