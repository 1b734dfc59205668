// Stands in for Nebula XYGraph's RemoveAnnotationCommand (not served by any registry).
package org.eclipse.nebula.visualization.internal.xygraph.undo;

import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;

/**
 * Records that an annotation was removed from a graph: undo adds it again, redo removes it.
 */
public class RemoveAnnotationCommand implements IUndoableCommand {

    private final XYGraph xyGraph;

    private final Annotation annotation;

    /**
     * @param xyGraph the graph
     * @param annotation the removed annotation
     */
    public RemoveAnnotationCommand(XYGraph xyGraph, Annotation annotation) {
        this.xyGraph = xyGraph;
        this.annotation = annotation;
    }

    @Override
    public void undo() {
        xyGraph.addAnnotation(annotation);
    }

    @Override
    public void redo() {
        xyGraph.removeAnnotation(annotation);
    }
}
