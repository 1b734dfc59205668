// Stands in for Nebula XYGraph's Annotation (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.figures;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.nebula.visualization.xygraph.dataprovider.ISample;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * A cursor in the plot area: a point given by x/y values (snapped to a sample when it belongs to a
 * trace, free otherwise) marked by a small square, cursor lines through it (Polyline children, by
 * cursor line style) and a label with its name, trace name and position. An annotation with a
 * non-finite y value is an x cursor: a vertical line over the whole plot. Dragging the mark or
 * label with the mouse moves it (along its trace's samples when it has one) and tells the
 * annotation listeners.
 */
public class Annotation extends Figure {

    /** Which cursor lines run through the point. */
    public enum CursorLineStyle {
        /** none */
        NONE,
        /** a vertical line */
        UP_DOWN,
        /** a vertical and a horizontal line */
        FOUR_DIRECTIONS
    }

    private static final int MARK = 3;

    /** The x axis the values refer to. */
    protected Axis xAxis;

    /** The y axis the values refer to. */
    protected Axis yAxis;

    /** The x value. */
    protected double xValue;

    /** The y value. */
    protected double yValue;

    /** The sample the annotation sits on, or null. */
    protected ISample currentSnappedSample;

    private final String name;

    private Trace trace;

    private boolean showName = true;

    private boolean showSampleInfo = true;

    private boolean showPosition = true;

    private final List<Polyline> cursorLines = new ArrayList<>();

    private final List<IAnnotationListener> listeners = new CopyOnWriteArrayList<>();

    private Point currentPosition = new Point();

    private Dimension labelOffset = new Dimension(10, -30);

    private Rectangle labelBounds = new Rectangle();

    /**
     * Creates an annotation that snaps to the samples of a trace.
     *
     * @param name the name shown in the label
     * @param trace the trace
     */
    public Annotation(String name, Trace trace) {
        this(name, trace.getXAxis(), trace.getYAxis());
        this.trace = trace;
    }

    /**
     * Creates a free annotation.
     *
     * @param name the name shown in the label
     * @param xAxis the x axis
     * @param yAxis the y axis
     */
    public Annotation(String name, Axis xAxis, Axis yAxis) {
        this.name = name;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        // Here one dragger on the whole figure always moves the point, also when the label is
        // dragged, and records no undo step; Nebula's Annotation drags its label on its own and
        // records moves in the graph's operations manager.
        Dragger dragger = new Dragger();
        addMouseListener(dragger);
        addMouseMotionListener(dragger);
    }

    /** @return the trace, or null for a free annotation */
    public Trace getTrace() {
        return trace;
    }

    /** @return the x value */
    public double getXValue() {
        return xValue;
    }

    /** @return the y value */
    public double getYValue() {
        return yValue;
    }

    /**
     * Places the annotation at the values (no longer snapped to a sample).
     *
     * @param x the x value
     * @param y the y value; not finite for an x cursor
     */
    public void setValues(double x, double y) {
        xValue = x;
        yValue = y;
        currentSnappedSample = null;
        updatePosition();
    }

    /**
     * Places the annotation on a sample and tells the listeners.
     *
     * @param sample the sample
     * @param keepLabelPosition false to put the label back at its default place
     */
    public void setCurrentSnappedSample(ISample sample, boolean keepLabelPosition) {
        double oldX = xValue;
        double oldY = yValue;
        currentSnappedSample = sample;
        xValue = sample.getXValue();
        yValue = sample.getYValue();
        setCurrentPosition(new Point(xAxis.getValuePosition(xValue, false), yAxis.getValuePosition(yValue, false)),
            keepLabelPosition, false);
        notifyMoved(oldX, oldY, xValue, yValue);
    }

    /**
     * Moves the annotation to a pixel position; listeners are not told.
     *
     * @param point the absolute pixel position
     * @param keepLabelPosition false to put the label back at its default place
     * @param calcValueFromPosition true to take the x/y values from the position
     */
    public void setCurrentPosition(Point point, boolean keepLabelPosition, boolean calcValueFromPosition) {
        currentPosition = point.getCopy();
        if (!keepLabelPosition) {
            labelOffset = new Dimension(10, -30);
        }
        if (calcValueFromPosition) {
            xValue = xAxis.getPositionValue(point.x, false);
            yValue = yAxis.getPositionValue(point.y, false);
            currentSnappedSample = null;
        }
        updateCursorLines();
        repaint();
    }

    /** @param listener told when the annotation is moved */
    public void addAnnotationListener(IAnnotationListener listener) {
        listeners.add(listener);
    }

    /** @param color the color of marks, lines and label */
    public void setAnnotationColor(Color color) {
        setForegroundColor(color);
    }

    /** @param show true to show the name in the label */
    public void setShowName(boolean show) {
        showName = show;
        repaint();
    }

    /** @param show true to show the trace name in the label */
    public void setShowSampleInfo(boolean show) {
        showSampleInfo = show;
        repaint();
    }

    /** @param show true to show the position in the label */
    public void setShowPosition(boolean show) {
        showPosition = show;
        repaint();
    }

    /** @param style the cursor lines to add as Polyline children (replacing earlier ones) */
    public void setCursorLineStyle(CursorLineStyle style) {
        for (Polyline line : cursorLines) {
            if (line.getParent() == this) {
                remove(line);
            }
        }
        cursorLines.clear();
        int count = style == CursorLineStyle.FOUR_DIRECTIONS ? 2 : style == CursorLineStyle.UP_DOWN ? 1 : 0;
        for (int i = 0; i < count; i++) {
            Polyline line = new Polyline();
            cursorLines.add(line);
            add(line);
        }
        updateCursorLines();
    }

    /** Recomputes the pixel position from the values, after a range or size change. */
    void updatePosition() {
        double x = currentSnappedSample != null ? currentSnappedSample.getXValue() : xValue;
        double y = currentSnappedSample != null ? currentSnappedSample.getYValue() : yValue;
        currentPosition = new Point(xAxis.getValuePosition(x, false), yAxis.getValuePosition(y, false));
        updateCursorLines();
        repaint();
    }

    private boolean isXCursor() {
        return currentSnappedSample == null && !Double.isFinite(yValue);
    }

    private void updateCursorLines() {
        Rectangle area = getBounds();
        Point p = currentPosition;
        for (int i = 0; i < cursorLines.size(); i++) {
            Polyline line = cursorLines.get(i);
            line.setStart(i == 0 ? new Point(p.x, area.y) : new Point(area.x, p.y));
            line.setEnd(i == 0 ? new Point(p.x, area.bottom()) : new Point(area.right(), p.y));
        }
    }

    private void notifyMoved(double oldX, double oldY, double newX, double newY) {
        for (IAnnotationListener listener : listeners) {
            listener.annotationMoved(oldX, oldY, newX, newY);
        }
    }

    @Override
    public boolean containsPoint(int x, int y) {
        if (isXCursor()) {
            return false;
        }
        Point p = currentPosition;
        return (Math.abs(x - p.x) <= MARK + 2 && Math.abs(y - p.y) <= MARK + 2) || labelBounds.contains(x, y);
    }

    @Override
    protected void paintFigure(Graphics g) {
        Rectangle area = getBounds();
        Point p = currentPosition;
        g.setForegroundColor(getForegroundColor());
        labelBounds = new Rectangle();
        if (isXCursor()) {
            g.drawLine(p.x, area.y, p.x, area.bottom());
            return;
        }
        g.drawRectangle(p.x - MARK, p.y - MARK, 2 * MARK, 2 * MARK);
        List<String> lines = new ArrayList<>();
        if (showName) {
            lines.add(name);
        }
        if (showSampleInfo && trace != null) {
            lines.add(trace.getName());
        }
        if (showPosition) {
            lines.add("(" + format(xValue) + ", " + format(yValue) + ")");
        }
        if (lines.isEmpty()) {
            return;
        }
        Font font = getFont() != null ? getFont() : Display.getDefault().getSystemFont();
        int lineHeight = FigureUtilities.getFontMetrics(font).getHeight();
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, FigureUtilities.getTextExtents(line, font).width);
        }
        Rectangle label = new Rectangle(p.x + labelOffset.width, p.y + labelOffset.height, width + 6,
            lines.size() * lineHeight + 4);
        label.x = Math.max(area.x, Math.min(label.x, area.right() - label.width - 1));
        label.y = Math.max(area.y, Math.min(label.y, area.bottom() - label.height - 1));
        g.drawLine(p.x, p.y, label.x + label.width / 2, label.y + label.height / 2);
        g.fillRectangle(label);
        g.drawRectangle(label);
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            g.drawText(lines.get(i), label.x + 3, label.y + 2 + i * lineHeight);
        }
        labelBounds = label;
    }

    private static String format(double value) {
        if (!Double.isFinite(value)) {
            return String.valueOf(value);
        }
        return new BigDecimal(value).round(new MathContext(6)).stripTrailingZeros().toPlainString();
    }

    /** The sample of the trace nearest to an x value, or null. */
    private ISample nearestSample(double x) {
        IDataProvider provider = trace.getDataProvider();
        ISample nearest = null;
        double distance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < provider.getSize(); i++) {
            ISample sample = provider.getSample(i);
            if (sample != null && Math.abs(sample.getXValue() - x) < distance) {
                distance = Math.abs(sample.getXValue() - x);
                nearest = sample;
            }
        }
        return nearest;
    }

    /** Moves the annotation while the left button is dragged on it. */
    private final class Dragger extends MouseMotionListener.Stub implements MouseListener {

        private boolean dragging;

        @Override
        public void mousePressed(MouseEvent me) {
            dragging = me.button == 1;
            if (dragging) {
                me.consume();
            }
        }

        @Override
        public void mouseDragged(MouseEvent me) {
            if (!dragging) {
                return;
            }
            Point location = me.getLocation();
            if (trace != null) {
                ISample sample = nearestSample(xAxis.getPositionValue(location.x, false));
                if (sample != null && (currentSnappedSample == null
                    || sample.getXValue() != currentSnappedSample.getXValue()
                    || sample.getYValue() != currentSnappedSample.getYValue())) {
                    setCurrentSnappedSample(sample, true);
                }
            } else {
                Rectangle area = getBounds();
                location.x = Math.max(area.x, Math.min(location.x, area.right() - 1));
                location.y = Math.max(area.y, Math.min(location.y, area.bottom() - 1));
                double oldX = xValue;
                double oldY = yValue;
                setCurrentPosition(location, true, true);
                notifyMoved(oldX, oldY, xValue, yValue);
            }
            me.consume();
        }

        @Override
        public void mouseReleased(MouseEvent me) {
            dragging = false;
        }

        @Override
        public void mouseDoubleClicked(MouseEvent me) {
            // nothing
        }
    }
}
