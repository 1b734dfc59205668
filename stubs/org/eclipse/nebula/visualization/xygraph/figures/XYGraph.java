// Stands in for Nebula XYGraph's XYGraph figure (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.figures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.nebula.visualization.internal.xygraph.undo.OperationsManager;

/**
 * An x/y chart figure: a plot area with traces and annotations, x axes below (primary label side)
 * or above it, y axes left (primary) or right of it, and one legend per y axis at the bottom.
 * Zoom and pan gestures on the plot area are recorded in the operations manager.
 */
public class XYGraph extends Figure {

    private static final int PAD = 5;

    /** The x axes, primary first. */
    protected final List<Axis> xAxisList = new ArrayList<>();

    /** The y axes, primary first. */
    protected final List<Axis> yAxisList = new ArrayList<>();

    /** Records zoom and pan gestures for undo and redo. */
    protected OperationsManager operationsManager = new OperationsManager();

    private final PlotArea plotArea;

    private final Axis primaryXAxis;

    private final Axis primaryYAxis;

    private final Map<Axis, Legend> legendMap = new LinkedHashMap<>();

    private boolean showLegend = true;

    /**
     * @param axesFactory creates the primary x and y axis
     */
    public XYGraph(DefaultAxesFactory axesFactory) {
        setOpaque(true);
        plotArea = new PlotArea(this);
        add(plotArea);
        primaryXAxis = axesFactory.createXAxis();
        primaryYAxis = axesFactory.createYAxis();
        addAxis(primaryXAxis);
        addAxis(primaryYAxis);
    }

    /** @return the plot area */
    public PlotArea getPlotArea() {
        return plotArea;
    }

    /** @return the primary x axis */
    public Axis getPrimaryXAxis() {
        return primaryXAxis;
    }

    /** @return the primary y axis */
    public Axis getPrimaryYAxis() {
        return primaryYAxis;
    }

    /** @return all axes, x axes first */
    public List<Axis> getAxisList() {
        List<Axis> axes = new ArrayList<>(xAxisList);
        axes.addAll(yAxisList);
        return axes;
    }

    /** @return the y axes (a live list) */
    public List<Axis> getYAxisList() {
        return yAxisList;
    }

    /** @return the legend of each y axis */
    public Map<Axis, Legend> getLegendMap() {
        return legendMap;
    }

    /**
     * Adds an axis with its grid; a y axis also gets a legend.
     *
     * @param axis the axis
     */
    public void addAxis(Axis axis) {
        axis.xyGraph = this;
        (axis.isYAxis() ? yAxisList : xAxisList).add(axis);
        add(axis);
        plotArea.addGrid(axis.getGrid());
        if (axis.isYAxis()) {
            Legend legend = new Legend(this);
            legend.setVisible(showLegend);
            legendMap.put(axis, legend);
            add(legend);
        }
        revalidate();
    }

    /**
     * Adds a trace to the plot area and to the legend of its y axis.
     *
     * @param trace the trace
     */
    public void addTrace(Trace trace) {
        plotArea.addTrace(trace);
        Legend legend = legendMap.get(trace.getYAxis());
        if (legend != null) {
            legend.addTrace(trace);
        }
        revalidate();
        repaint();
    }

    /** @param annotation the annotation to show in the plot area */
    public void addAnnotation(Annotation annotation) {
        plotArea.addAnnotation(annotation);
    }

    /** @param annotation the annotation to take out of the plot area */
    public void removeAnnotation(Annotation annotation) {
        plotArea.removeAnnotation(annotation);
    }

    /** @param show true to show the legends */
    public void setShowLegend(boolean show) {
        showLegend = show;
        for (Legend legend : legendMap.values()) {
            legend.setVisible(show);
        }
        revalidate();
    }

    /** @param zoomType what mouse gestures on the plot area do (null for none) */
    public void setZoomType(ZoomType zoomType) {
        plotArea.setZoomType(zoomType);
    }

    /**
     * No room is kept for a title here; Nebula's XYGraph can show a title above the plot area.
     */
    @Override
    protected void layout() {
        Rectangle area = getClientArea().getCopy();
        for (Legend legend : legendMap.values()) {
            if (!showLegend || legend.getTraceList().isEmpty()) {
                legend.setBounds(new Rectangle(area.x, area.bottom(), 0, 0));
                continue;
            }
            Dimension size = legend.getPreferredSize(area.width, -1);
            area.height -= size.height;
            legend.setBounds(new Rectangle(area.x + (area.width - size.width) / 2, area.bottom(), size.width,
                size.height));
        }
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
        for (Axis axis : xAxisList) {
            if (axis.isVisible()) {
                int height = axis.getPreferredSize(area.width, -1).height;
                bottom += axis.isPrimarySide() ? height : 0;
                top += axis.isPrimarySide() ? 0 : height;
            }
        }
        for (Axis axis : yAxisList) {
            if (axis.isVisible()) {
                int width = axis.getPreferredSize(-1, area.height).width;
                left += axis.isPrimarySide() ? width : 0;
                right += axis.isPrimarySide() ? 0 : width;
            }
        }
        Rectangle plot = new Rectangle(area.x + left, area.y + Math.max(top, PAD),
            Math.max(1, area.width - left - Math.max(right, PAD)),
            Math.max(1, area.height - Math.max(top, PAD) - Math.max(bottom, PAD)));
        plotArea.setBounds(plot);
        int below = plot.bottom();
        int above = plot.y;
        for (Axis axis : xAxisList) {
            int height = axis.isVisible() ? axis.getPreferredSize(area.width, -1).height : 0;
            boolean primary = axis.isPrimarySide();
            axis.setBounds(new Rectangle(plot.x, primary ? below : above - height, plot.width, height));
            below += primary ? height : 0;
            above -= primary ? 0 : height;
        }
        int leftEdge = plot.x;
        int rightEdge = plot.right();
        for (Axis axis : yAxisList) {
            int width = axis.isVisible() ? axis.getPreferredSize(-1, area.height).width : 0;
            boolean primary = axis.isPrimarySide();
            axis.setBounds(new Rectangle(primary ? leftEdge - width : rightEdge, plot.y, width, plot.height));
            leftEdge -= primary ? width : 0;
            rightEdge += primary ? 0 : width;
        }
        plotArea.invalidate();
    }
}
