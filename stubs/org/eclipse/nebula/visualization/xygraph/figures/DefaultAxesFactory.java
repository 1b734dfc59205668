// Stands in for Nebula XYGraph's DefaultAxesFactory (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.figures;

import org.eclipse.nebula.visualization.xygraph.linearscale.LinearScale;

/**
 * Creates the primary axes of an {@link XYGraph}.
 */
public class DefaultAxesFactory {

    /** @return a horizontal x axis titled "X-Axis" */
    public Axis createXAxis() {
        Axis axis = new Axis("X-Axis", false);
        axis.setOrientation(LinearScale.Orientation.HORIZONTAL);
        return axis;
    }

    /** @return a vertical y axis titled "Y-Axis" */
    public Axis createYAxis() {
        Axis axis = new Axis("Y-Axis", true);
        axis.setOrientation(LinearScale.Orientation.VERTICAL);
        return axis;
    }
}
