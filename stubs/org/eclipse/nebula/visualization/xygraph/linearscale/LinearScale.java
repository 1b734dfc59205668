// Stands in for Nebula XYGraph's LinearScale (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.linearscale;

/**
 * A linear scale laid out horizontally or vertically.
 */
public abstract class LinearScale extends AbstractScale {

    /** Direction of the scale. */
    public enum Orientation {
        /** values grow to the right */
        HORIZONTAL,
        /** values grow upwards */
        VERTICAL
    }

    /** The direction of the scale. */
    protected Orientation orientation = Orientation.HORIZONTAL;

    /** @param orientation the direction of the scale */
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        revalidate();
    }

    /** @return true for a horizontal scale */
    public boolean isHorizontal() {
        return orientation == Orientation.HORIZONTAL;
    }
}
