// Stands in for Nebula XYGraph's IAxisListener (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.figures;

import org.eclipse.nebula.visualization.xygraph.linearscale.Range;

/**
 * Told when the range of an axis changes.
 */
public interface IAxisListener {

    /**
     * @param axis the axis
     * @param oldRange the range before
     * @param newRange the range now
     */
    void axisRangeChanged(Axis axis, Range oldRange, Range newRange);
}
