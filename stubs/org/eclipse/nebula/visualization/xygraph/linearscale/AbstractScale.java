// Stands in for Nebula XYGraph's AbstractScale (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.linearscale;

import org.eclipse.draw2d.Figure;

/**
 * Base figure of a scale: the side its tick labels are drawn on.
 */
public abstract class AbstractScale extends Figure {

    /** Side of the tick labels: Primary is left (vertical) or bottom (horizontal). */
    public enum LabelSide {
        /** left of a vertical, below a horizontal scale */
        Primary,
        /** right of a vertical, above a horizontal scale */
        Secondary
    }

    /** The side of the tick labels. */
    protected LabelSide tickLabelSide = LabelSide.Primary;

    /** @param side the side of the tick labels */
    public void setTickLabelSide(LabelSide side) {
        tickLabelSide = side;
        revalidate();
    }
}
