// Stands in for Nebula XYGraph's Trace (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.figures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.nebula.visualization.xygraph.dataprovider.ISample;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.graphics.Color;

/**
 * A named line through the samples of a data provider, drawn on an x and a y axis. Samples with a
 * non-finite value break the line. Points can be marked with filled squares.
 */
public class Trace extends Figure {

    /** How the samples themselves are marked. */
    public enum PointStyle {
        /** no mark */
        NONE,
        /** a filled square of the point size */
        FILLED_SQUARE
    }

    private final String name;

    private Axis xAxis;

    private Axis yAxis;

    private IDataProvider dataProvider;

    private Color traceColor;

    /**
     * This stub has only NONE and FILLED_SQUARE, and no trace type, line width or error bars;
     * Nebula's Trace offers many more point shapes (circles, triangles, crosses and others) and
     * these line settings.
     */
    private PointStyle pointStyle = PointStyle.NONE;

    private int pointSize = 4;

    /**
     * Creates a trace that still needs {@link #init(Axis, Axis, IDataProvider)}.
     *
     * @param name the trace name
     */
    public Trace(String name) {
        this.name = name;
    }

    /**
     * @param name the trace name
     * @param xAxis the x axis
     * @param yAxis the y axis
     * @param dataProvider the samples
     */
    public Trace(String name, Axis xAxis, Axis yAxis, IDataProvider dataProvider) {
        this(name);
        init(xAxis, yAxis, dataProvider);
    }

    /**
     * @param xAxis the x axis
     * @param yAxis the y axis
     * @param dataProvider the samples
     */
    public void init(Axis xAxis, Axis yAxis, IDataProvider dataProvider) {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        this.dataProvider = dataProvider;
        dataProvider.addDataProviderListener(provider -> repaint());
    }

    /** @return the trace name */
    public String getName() {
        return name;
    }

    /** @return the x axis */
    public Axis getXAxis() {
        return xAxis;
    }

    /** @return the y axis */
    public Axis getYAxis() {
        return yAxis;
    }

    /** @return the samples */
    public IDataProvider getDataProvider() {
        return dataProvider;
    }

    /** @param color the line color */
    public void setTraceColor(Color color) {
        traceColor = color;
        repaint();
    }

    Color getTraceColor() {
        return traceColor != null ? traceColor : getForegroundColor();
    }

    /** @param style how samples are marked */
    public void setPointStyle(PointStyle style) {
        pointStyle = style;
        repaint();
    }

    /** @param size the size of a sample mark in pixels */
    public void setPointSize(int size) {
        pointSize = size;
        repaint();
    }

    /** @return the samples whose x value lies within the x axis range */
    public List<ISample> getHotSampleList() {
        List<ISample> hot = new ArrayList<>();
        Range range = xAxis.getRange();
        double lower = Math.min(range.getLower(), range.getUpper());
        double upper = Math.max(range.getLower(), range.getUpper());
        for (int i = 0; i < dataProvider.getSize(); i++) {
            ISample sample = dataProvider.getSample(i);
            if (sample != null && sample.getXValue() >= lower && sample.getXValue() <= upper) {
                hot.add(sample);
            }
        }
        return hot;
    }

    @Override
    protected void paintFigure(Graphics g) {
        if (dataProvider == null || xAxis == null || yAxis == null) {
            return;
        }
        Color color = getTraceColor();
        g.setForegroundColor(color);
        g.setBackgroundColor(color);
        int size = dataProvider.getSize();
        int[] points = new int[2 * size];
        int count = 0;
        for (int i = 0; i < size; i++) {
            ISample sample = dataProvider.getSample(i);
            if (sample == null || !Double.isFinite(sample.getXValue()) || !Double.isFinite(sample.getYValue())) {
                drawLine(g, points, count);
                count = 0;
                continue;
            }
            int x = xAxis.getValuePosition(sample.getXValue(), false);
            int y = yAxis.getValuePosition(sample.getYValue(), false);
            if (pointStyle == PointStyle.FILLED_SQUARE) {
                g.fillRectangle(x - pointSize / 2, y - pointSize / 2, pointSize, pointSize);
            }
            if (count == 0 || points[count - 2] != x || points[count - 1] != y) {
                points[count++] = x;
                points[count++] = y;
            }
        }
        drawLine(g, points, count);
    }

    private static void drawLine(Graphics g, int[] points, int count) {
        if (count == 2) {
            g.drawLine(points[0], points[1], points[0], points[1]);
        } else if (count > 2) {
            g.drawPolyline(Arrays.copyOf(points, count));
        }
    }
}
