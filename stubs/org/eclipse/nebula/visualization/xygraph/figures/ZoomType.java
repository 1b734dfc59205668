// Stands in for Nebula XYGraph's ZoomType (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.figures;

import org.eclipse.draw2d.Cursors;
import org.eclipse.swt.graphics.Cursor;

/**
 * What a mouse gesture on the plot area does.
 */
public enum ZoomType {
    /** nothing */
    NONE(Cursors.ARROW),
    /** dragging moves all axes */
    PANNING(Cursors.HAND),
    /** a dragged rectangle becomes the x and y ranges */
    RUBBERBAND_ZOOM(Cursors.CROSS),
    /** a dragged span becomes the x ranges */
    HORIZONTAL_ZOOM(Cursors.SIZEWE),
    /** a dragged span becomes the y ranges */
    VERTICAL_ZOOM(Cursors.SIZENS),
    /** a click halves the ranges around the clicked point */
    ZOOM_IN(Cursors.CROSS),
    /** a click doubles the ranges around the clicked point */
    ZOOM_OUT(Cursors.CROSS);

    /**
     * Nebula's ZoomType also has kinds that zoom in or out along one direction only, such as
     * ZOOM_IN_HORIZONTALLY, which this stub lacks.
     */
    private final Cursor cursor;

    ZoomType(Cursor cursor) {
        this.cursor = cursor;
    }

    /** @return the mouse cursor shown on the plot area */
    Cursor getCursor() {
        return cursor;
    }
}
