// Stands in for Nebula XYGraph's ZoomCommand (not served by any registry).
package org.eclipse.nebula.visualization.internal.xygraph.undo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.visualization.xygraph.figures.Axis;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;

/**
 * Records a change of axis ranges: the ranges when created and those at {@link #saveState()}.
 */
public class ZoomCommand implements IUndoableCommand {

    private final String name;

    private final List<Axis> axes = new ArrayList<>();

    private final List<Range> before = new ArrayList<>();

    private final List<Range> after = new ArrayList<>();

    /**
     * Keeps the current ranges of the axes.
     *
     * @param name the name of the step
     * @param xAxisList the x axes
     * @param yAxisList the y axes
     */
    public ZoomCommand(String name, List<Axis> xAxisList, List<Axis> yAxisList) {
        this.name = name;
        axes.addAll(xAxisList);
        axes.addAll(yAxisList);
        for (Axis axis : axes) {
            before.add(axis.getRange());
        }
    }

    /** Keeps the ranges after the change. */
    public void saveState() {
        after.clear();
        for (Axis axis : axes) {
            after.add(axis.getRange());
        }
    }

    @Override
    public void undo() {
        apply(before);
    }

    @Override
    public void redo() {
        apply(after);
    }

    private void apply(List<Range> ranges) {
        for (int i = 0; i < ranges.size(); i++) {
            axes.get(i).setRange(ranges.get(i));
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
