/*
 * Lets Nebula XYGraph axis listeners be written as subclasses that override only the callbacks
 * they need. Unless overridden, axisRangeChanged ignores all three arguments.
 */
package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.figures.IAxisListener;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;

/**
 * Adapter for {@link IAxisListener} with empty methods; subclasses override what they need.
 */
public abstract class AxisListener implements IAxisListener {

    @Override
    public void axisRangeChanged(final Axis axis, final Range oldRange, final Range newRange) {
        // nothing by default
    }
}
