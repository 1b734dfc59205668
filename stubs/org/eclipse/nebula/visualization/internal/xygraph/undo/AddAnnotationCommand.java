// Stands in for Nebula XYGraph's AddAnnotationCommand (not served by any registry).
package org.eclipse.nebula.visualization.internal.xygraph.undo;

import org.eclipse.nebula.visualization.xygraph.figures.Annotation;
import org.eclipse.nebula.visualization.xygraph.figures.XYGraph;

/**
 * Records that an annotation was added to a graph: undo removes it, redo adds it again.
 */
public class AddAnnotationCommand implements IUndoableCommand {

    private final XYGraph xyGraph;

    private final Annotation annotation;

    /**
     * @param xyGraph the graph
     * @param annotation the added annotation
     */
    public AddAnnotationCommand(XYGraph xyGraph, Annotation annotation) {
        this.xyGraph = xyGraph;
        this.annotation = annotation;
    }

    @Override
    public void undo() {
        xyGraph.removeAnnotation(annotation);
    }

    @Override
    public void redo() {
        xyGraph.addAnnotation(annotation);
    }
}
