// Stands in for Nebula XYGraph's IAnnotationListener (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.figures;

/**
 * Told when an annotation is moved.
 */
public interface IAnnotationListener {

    /**
     * @param oldX x value before
     * @param oldY y value before
     * @param newX x value now
     * @param newY y value now
     */
    void annotationMoved(double oldX, double oldY, double newX, double newY);
}
