// Stands in for Nebula XYGraph's PlotArea (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.figures;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.nebula.visualization.internal.xygraph.undo.ZoomCommand;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.SWT;

/**
 * The plot area of an {@link XYGraph}: holds the grids, traces and annotations (drawn in that
 * order over its background) and turns mouse gestures into zooming or panning by the zoom type.
 * Every gesture that changes ranges is recorded as one {@link ZoomCommand} in the graph's
 * operations manager. Adding or removing an annotation fires the property "annotationList" with
 * the annotation as new or old value.
 */
public class PlotArea extends Figure {

    private final XYGraph xyGraph;

    private final List<Trace> traceList = new ArrayList<>();

    private final List<Annotation> annotationList = new ArrayList<>();

    private int gridCount;

    private ZoomType zoomType = ZoomType.NONE;

    private Point start;

    private Point end;

    private List<Range> startRanges;

    private ZoomCommand command;

    PlotArea(XYGraph xyGraph) {
        this.xyGraph = xyGraph;
        setOpaque(true);
        setBackgroundColor(ColorConstants.white);
        Gestures gestures = new Gestures();
        addMouseListener(gestures);
        addMouseMotionListener(gestures);
    }

    /** @return the traces (a live list; add through the graph) */
    public List<Trace> getTraceList() {
        return traceList;
    }

    /** @return the annotations (a live list; add and remove through the graph) */
    public List<Annotation> getAnnotationList() {
        return annotationList;
    }

    void addGrid(Grid grid) {
        add(grid, gridCount++);
    }

    void addTrace(Trace trace) {
        traceList.add(trace);
        add(trace, gridCount + traceList.size() - 1);
        trace.setBounds(getClientArea());
    }

    void addAnnotation(Annotation annotation) {
        if (annotationList.contains(annotation)) {
            return;
        }
        annotationList.add(annotation);
        add(annotation);
        annotation.setBounds(getClientArea());
        annotation.updatePosition();
        firePropertyChange("annotationList", null, annotation);
    }

    void removeAnnotation(Annotation annotation) {
        if (annotation.getParent() == this) {
            remove(annotation);
        }
    }

    @Override
    public void remove(IFigure figure) {
        super.remove(figure);
        if (annotationList.remove(figure)) {
            firePropertyChange("annotationList", figure, null);
        }
    }

    void setZoomType(ZoomType type) {
        zoomType = type == null ? ZoomType.NONE : type;
        setCursor(zoomType.getCursor());
    }

    @Override
    protected void layout() {
        Rectangle area = getClientArea();
        for (Object child : getChildren()) {
            ((IFigure) child).setBounds(area);
        }
        for (Annotation annotation : annotationList) {
            annotation.updatePosition();
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (start == null || end == null || zoomType == ZoomType.PANNING) {
            return;
        }
        Rectangle b = getBounds();
        Rectangle r = new Rectangle(start, end);
        if (zoomType == ZoomType.HORIZONTAL_ZOOM) {
            r = new Rectangle(r.x, b.y, r.width, b.height - 1);
        } else if (zoomType == ZoomType.VERTICAL_ZOOM) {
            r = new Rectangle(b.x, r.y, b.width - 1, r.height);
        }
        g.setForegroundColor(ColorConstants.gray);
        g.setLineStyle(SWT.LINE_DASH);
        g.drawRectangle(r);
    }

    private List<Axis> axes() {
        List<Axis> axes = new ArrayList<>(xyGraph.xAxisList);
        axes.addAll(xyGraph.yAxisList);
        return axes;
    }

    /** Sets the axes to the values between two pixel positions each. */
    private void zoomTo(List<Axis> axes, int from, int to) {
        for (Axis axis : axes) {
            double a = axis.getPositionValue(from, false);
            double b = axis.getPositionValue(to, false);
            axis.setRange(new Range(Math.min(a, b), Math.max(a, b)));
        }
    }

    /** Scales all ranges by the factor around the values at the point. */
    private void zoomAt(Point p, double factor) {
        for (Axis axis : axes()) {
            double center = axis.getPositionValue(axis.isHorizontal() ? p.x : p.y, false);
            Range r = axis.getRange();
            axis.setRange(new Range(center - (center - r.getLower()) * factor,
                center + (r.getUpper() - center) * factor));
        }
    }

    /** Shifts all ranges from where the drag started by the dragged distance. */
    private void pan() {
        List<Axis> axes = axes();
        for (int i = 0; i < axes.size(); i++) {
            Axis axis = axes.get(i);
            Range r = startRanges.get(i);
            boolean horizontal = axis.isHorizontal();
            int pixels = horizontal ? start.x - end.x : end.y - start.y;
            int length = Math.max(1, (horizontal ? axis.getBounds().width : axis.getBounds().height) - 1);
            double shift = pixels * (r.getUpper() - r.getLower()) / length;
            axis.setRange(new Range(r.getLower() + shift, r.getUpper() + shift));
        }
    }

    /** Zooms and pans by the zoom type with the left mouse button. */
    private final class Gestures extends MouseMotionListener.Stub implements MouseListener {

        @Override
        public void mousePressed(MouseEvent me) {
            if (me.button != 1 || zoomType == ZoomType.NONE) {
                return;
            }
            start = me.getLocation();
            end = null;
            // The command is named by the enum constant's name here, where Nebula's PlotArea
            // passes the zoom type's description.
            command = new ZoomCommand(zoomType.name(), xyGraph.xAxisList, xyGraph.yAxisList);
            startRanges = new ArrayList<>();
            for (Axis axis : axes()) {
                startRanges.add(axis.getRange());
            }
            if (zoomType == ZoomType.ZOOM_IN || zoomType == ZoomType.ZOOM_OUT) {
                zoomAt(start, zoomType == ZoomType.ZOOM_IN ? 0.5 : 2);
                finish();
            }
            me.consume();
        }

        @Override
        public void mouseDragged(MouseEvent me) {
            if (start == null) {
                return;
            }
            end = me.getLocation();
            if (zoomType == ZoomType.PANNING) {
                pan();
            }
            repaint();
        }

        @Override
        public void mouseReleased(MouseEvent me) {
            if (start == null) {
                return;
            }
            end = me.getLocation();
            boolean wide = Math.abs(end.x - start.x) > 2;
            boolean high = Math.abs(end.y - start.y) > 2;
            if (zoomType == ZoomType.PANNING) {
                pan();
            } else if (zoomType == ZoomType.RUBBERBAND_ZOOM && wide && high) {
                zoomTo(xyGraph.xAxisList, start.x, end.x);
                zoomTo(xyGraph.yAxisList, start.y, end.y);
            } else if (zoomType == ZoomType.HORIZONTAL_ZOOM && wide) {
                zoomTo(xyGraph.xAxisList, start.x, end.x);
            } else if (zoomType == ZoomType.VERTICAL_ZOOM && high) {
                zoomTo(xyGraph.yAxisList, start.y, end.y);
            }
            finish();
        }

        @Override
        public void mouseDoubleClicked(MouseEvent me) {
            // nothing
        }

        /** Ends the gesture and records it if any range changed. */
        private void finish() {
            List<Range> now = new ArrayList<>();
            for (Axis axis : axes()) {
                now.add(axis.getRange());
            }
            if (!now.equals(startRanges)) {
                command.saveState();
                xyGraph.operationsManager.addCommand(command);
            }
            start = null;
            end = null;
            repaint();
        }
    }
}
