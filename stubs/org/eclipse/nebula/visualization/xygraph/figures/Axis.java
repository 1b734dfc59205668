// Stands in for Nebula XYGraph's Axis (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.figures;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.nebula.visualization.xygraph.dataprovider.IDataProvider;
import org.eclipse.nebula.visualization.xygraph.linearscale.LinearScale;
import org.eclipse.nebula.visualization.xygraph.linearscale.Range;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * A linear x or y axis of an {@link XYGraph}: draws its line, ticks, tick labels and title, maps
 * values to pixels along the plot area and back, autoscales to its traces' data and tells its
 * listeners about range changes. Its {@link Grid} draws the major grid lines in the plot area.
 * <p>
 * Major ticks lie on multiples of a 1/2/5 step chosen so that they are at least the step hint
 * apart (and, horizontally, wider apart than a label); minor ticks split a step in 4 or 5.
 * </p>
 */
public class Axis extends LinearScale {

    private static final int TICK = 5;

    private static final int MINOR_TICK = 3;

    private static final int GAP = 2;

    /** Farthest pixel offset handed out, so far-off values still give drawable positions. */
    private static final double MAX_PIXEL = 100000;

    private final boolean yAxis;

    private final Grid grid;

    private final List<IAxisListener> listeners = new CopyOnWriteArrayList<>();

    private String title;

    private Font titleFont;

    private Range range = new Range(0, 100);

    private boolean showMinLabel = true;

    private boolean showMaxLabel = true;

    private boolean minorTicksVisible;

    private boolean showMajorGrid;

    private int majorTickMarkStepHint = 30;

    private double autoScaleThreshold;

    private Color majorGridColor = ColorConstants.lightGray;

    private Color minorGridColor = ColorConstants.lightGray;

    /** The graph holding this axis, set when the axis is added. */
    XYGraph xyGraph;

    /**
     * @param title the axis title
     * @param yAxis true for a y axis (vertical), false for an x axis (horizontal)
     */
    public Axis(String title, boolean yAxis) {
        this.title = title;
        this.yAxis = yAxis;
        orientation = yAxis ? Orientation.VERTICAL : Orientation.HORIZONTAL;
        grid = new Grid(this);
    }

    /** @return true for a y axis */
    public boolean isYAxis() {
        return yAxis;
    }

    /** @return the title */
    public String getTitle() {
        return title;
    }

    /** @param title the new title */
    public void setTitle(String title) {
        this.title = title;
        revalidate();
        repaint();
    }

    /** @param font the font of the title */
    public void setTitleFont(Font font) {
        titleFont = font;
        revalidate();
        repaint();
    }

    /** @return the current range */
    public Range getRange() {
        return range;
    }

    /**
     * @param lower the new lower bound
     * @param upper the new upper bound
     */
    public void setRange(double lower, double upper) {
        setRange(new Range(lower, upper));
    }

    /**
     * Sets the range; a change is told to the listeners and redraws the graph.
     *
     * @param newRange the new range
     */
    public void setRange(Range newRange) {
        if (newRange.equals(range)) {
            return;
        }
        Range old = range;
        range = newRange;
        revalidate();
        repaint();
        if (xyGraph != null) {
            xyGraph.repaint();
        }
        for (IAxisListener listener : listeners) {
            listener.axisRangeChanged(this, old, newRange);
        }
    }

    /** @param listener told about range changes */
    public void addListener(IAxisListener listener) {
        listeners.add(listener);
    }

    /** @param show true to label the lower bound too */
    public void setShowMinLabel(boolean show) {
        showMinLabel = show;
        repaint();
    }

    /** @param show true to label the upper bound too */
    public void setShowMaxLabel(boolean show) {
        showMaxLabel = show;
        repaint();
    }

    /** @param visible true to draw minor ticks */
    public void setMinorTicksVisible(boolean visible) {
        minorTicksVisible = visible;
        repaint();
    }

    /** @param hint the least distance of major ticks in pixels */
    public void setMajorTickMarkStepHint(int hint) {
        majorTickMarkStepHint = Math.max(5, hint);
        revalidate();
        repaint();
        grid.repaint();
    }

    /**
     * @param threshold fraction of the range a bound may be off before a non-forced autoscale
     *            changes the range
     */
    public void setAutoScaleThreshold(double threshold) {
        autoScaleThreshold = threshold;
    }

    /** @param show true to draw the major grid lines in the plot area */
    public void setShowMajorGrid(boolean show) {
        showMajorGrid = show;
        grid.repaint();
    }

    boolean isShowMajorGrid() {
        return showMajorGrid;
    }

    /** @param color the color of the major grid lines */
    public void setMajorGridColor(Color color) {
        majorGridColor = color;
        grid.repaint();
    }

    Color getMajorGridColor() {
        return majorGridColor;
    }

    /** @param color kept for minor grid lines, which this stand-in does not draw */
    public void setMinorGridColor(Color color) {
        minorGridColor = color;
    }

    /** @return the figure drawing this axis' grid lines in the plot area */
    public Grid getGrid() {
        return grid;
    }

    /**
     * @return the range of the finite data of the graph's traces on this axis, or null without
     *         any
     */
    public Range getTraceDataRange() {
        if (xyGraph == null) {
            return null;
        }
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (Trace trace : xyGraph.getPlotArea().getTraceList()) {
            if ((yAxis ? trace.getYAxis() : trace.getXAxis()) != this || trace.getDataProvider() == null) {
                continue;
            }
            IDataProvider provider = trace.getDataProvider();
            Range data = yAxis ? provider.getYDataMinMax() : provider.getXDataMinMax();
            if (data != null) {
                min = Math.min(min, data.getLower());
                max = Math.max(max, data.getUpper());
            }
        }
        return min > max ? null : new Range(min, max);
    }

    /**
     * Sets the range to the data range of the traces on this axis. A flat data range is widened
     * by a tenth of its value; a flat range at 0 is left as it is.
     *
     * @param force false to keep the range while both bounds are within the autoscale threshold
     * @return true if the range changed
     */
    public boolean performAutoScale(boolean force) {
        Range data = getTraceDataRange();
        if (data == null) {
            return false;
        }
        double lower = data.getLower();
        double upper = data.getUpper();
        if (lower == upper) {
            double delta = Math.abs(lower) / 10;
            if (delta == 0) {
                return false;
            }
            lower -= delta;
            upper += delta;
        }
        double tolerance = autoScaleThreshold * Math.abs(range.getUpper() - range.getLower());
        if (!force && Math.abs(lower - range.getLower()) <= tolerance
            && Math.abs(upper - range.getUpper()) <= tolerance) {
            return false;
        }
        Range newRange = new Range(lower, upper);
        if (newRange.equals(range)) {
            return false;
        }
        setRange(newRange);
        return true;
    }

    /** @return true if the labels are on the primary side (left or below) */
    boolean isPrimarySide() {
        return tickLabelSide == LabelSide.Primary;
    }

    private int length() {
        return Math.max(1, (isHorizontal() ? getBounds().width : getBounds().height) - 1);
    }

    /**
     * @param value a value
     * @param relative true for a position relative to the axis bounds, false for an absolute one
     * @return the pixel position of the value along the axis
     */
    public int getValuePosition(double value, boolean relative) {
        // Values always map linearly here, and so do positions back to values; Nebula's Axis maps
        // them logarithmically when its log scale is on.
        double span = range.getUpper() - range.getLower();
        double fraction = span == 0 ? 0.5 : (value - range.getLower()) / span;
        double pixel = (isHorizontal() ? fraction : 1 - fraction) * length();
        pixel = Double.isNaN(pixel) ? 0 : Math.max(-MAX_PIXEL, Math.min(MAX_PIXEL, pixel));
        int origin = relative ? 0 : (isHorizontal() ? getBounds().x : getBounds().y);
        return origin + (int) Math.round(pixel);
    }

    /**
     * @param position a pixel position along the axis
     * @param relative true if the position is relative to the axis bounds
     * @return the value at the position
     */
    public double getPositionValue(int position, boolean relative) {
        int origin = relative ? 0 : (isHorizontal() ? getBounds().x : getBounds().y);
        double fraction = (position - origin) / (double) length();
        if (!isHorizontal()) {
            fraction = 1 - fraction;
        }
        return range.getLower() + fraction * (range.getUpper() - range.getLower());
    }

    private double majorStep(int length) {
        double span = Math.abs(range.getUpper() - range.getLower());
        if (!(span > 0) || Double.isInfinite(span)) {
            return 0;
        }
        int hint = majorTickMarkStepHint;
        if (isHorizontal()) {
            Font font = font();
            hint = Math.max(hint, Math.max(textWidth(label(range.getLower(), span / 10), font),
                textWidth(label(range.getUpper(), span / 10), font)) + 10);
        }
        double raw = span * hint / Math.max(1, length);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double mantissa = raw / magnitude;
        return (mantissa <= 1 ? 1 : mantissa <= 2 ? 2 : mantissa <= 5 ? 5 : 10) * magnitude;
    }

    /** @return the tick values within the range, major or minor ones */
    double[] ticks(boolean minor, int length) {
        double step = majorStep(length);
        if (step == 0) {
            return new double[0];
        }
        if (minor) {
            double mantissa = step / Math.pow(10, Math.floor(Math.log10(step)));
            step /= Math.round(mantissa) == 2 ? 4 : 5;
        }
        double lower = Math.min(range.getLower(), range.getUpper());
        double upper = Math.max(range.getLower(), range.getUpper());
        long first = (long) Math.ceil(lower / step - 1e-9);
        long last = (long) Math.floor(upper / step + 1e-9);
        if (last - first > 2000 || last < first) {
            return new double[0];
        }
        double[] ticks = new double[(int) (last - first + 1)];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = (first + i) * step + 0.0;
        }
        return ticks;
    }

    /** @return the label of a value, with as many decimals as the step needs */
    private static String label(double value, double step) {
        // Labels are always plain or scientific-notation numbers here; Nebula's Axis can also
        // format them as dates or by a set format pattern.
        double abs = Math.abs(value);
        if (value != 0 && (abs >= 1e7 || abs < 1e-3)) {
            return new DecimalFormat("0.###E0").format(value);
        }
        int decimals = (int) Math.max(0, Math.min(12, Math.ceil(-Math.log10(step) - 1e-9)));
        DecimalFormat format = new DecimalFormat(decimals == 0 ? "0" : "0." + "0".repeat(decimals));
        return format.format(value);
    }

    private Font font() {
        Font font = getFont();
        return font != null ? font : Display.getDefault().getSystemFont();
    }

    private Font titleFont() {
        return titleFont != null ? titleFont : font();
    }

    private static int textWidth(String text, Font font) {
        return FigureUtilities.getTextExtents(text, font).width;
    }

    private static int textHeight(Font font) {
        return FigureUtilities.getFontMetrics(font).getHeight();
    }

    private boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    /** @return the labels to draw: major tick labels, then the wanted bound labels */
    private List<Object[]> labels(int length) {
        List<Object[]> labels = new ArrayList<>();
        double step = majorStep(length);
        if (step == 0) {
            return labels;
        }
        for (double tick : ticks(false, length)) {
            labels.add(new Object[] {tick, label(tick, step)});
        }
        if (showMinLabel) {
            labels.add(new Object[] {range.getLower(), label(range.getLower(), step / 10)});
        }
        if (showMaxLabel) {
            labels.add(new Object[] {range.getUpper(), label(range.getUpper(), step / 10)});
        }
        return labels;
    }

    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
        Font font = font();
        int titleSize = hasTitle() ? textHeight(titleFont()) + GAP : 0;
        if (isHorizontal()) {
            return new Dimension(Math.max(wHint, 0), TICK + GAP + textHeight(font) + GAP + titleSize + 1);
        }
        int length = getBounds().height > 1 ? getBounds().height - 1 : (hHint > 1 ? hHint : 100);
        int labelWidth = 0;
        for (Object[] label : labels(length)) {
            labelWidth = Math.max(labelWidth, textWidth((String) label[1], font));
        }
        return new Dimension(TICK + GAP + labelWidth + GAP + titleSize + 1, Math.max(hHint, 0));
    }

    @Override
    protected void paintFigure(Graphics g) {
        Rectangle b = getBounds();
        Font font = font();
        int fontHeight = textHeight(font);
        boolean primary = tickLabelSide == LabelSide.Primary;
        boolean horizontal = isHorizontal();
        int dir = (horizontal == primary) ? 1 : -1;
        int line = horizontal ? (primary ? b.y : b.bottom() - 1) : (primary ? b.right() - 1 : b.x);
        g.setForegroundColor(getForegroundColor());
        g.setFont(font);
        if (horizontal) {
            g.drawLine(b.x, line, b.right() - 1, line);
        } else {
            g.drawLine(line, b.y, line, b.bottom() - 1);
        }
        if (minorTicksVisible) {
            for (double tick : ticks(true, length())) {
                drawTick(g, getValuePosition(tick, false), line, dir * MINOR_TICK);
            }
        }
        for (double tick : ticks(false, length())) {
            drawTick(g, getValuePosition(tick, false), line, dir * TICK);
        }
        List<Rectangle> drawn = new ArrayList<>();
        int labelLine = line + dir * (TICK + GAP);
        for (Object[] label : labels(length())) {
            String text = (String) label[1];
            int width = textWidth(text, font);
            int pos = getValuePosition((Double) label[0], false);
            Rectangle r = horizontal
                ? new Rectangle(clamp(pos - width / 2, b.x, b.right() - width),
                    dir > 0 ? labelLine : labelLine - fontHeight, width, fontHeight)
                : new Rectangle(dir > 0 ? labelLine : labelLine - width,
                    clamp(pos - fontHeight / 2, b.y, b.bottom() - fontHeight), width, fontHeight);
            if (drawn.stream().noneMatch(d -> d.getCopy().expand(2, 2).intersects(r))) {
                g.drawText(text, r.x, r.y);
                drawn.add(r);
            }
        }
        if (hasTitle()) {
            drawTitle(g, b, fontHeight, primary);
        }
    }

    private void drawTitle(Graphics g, Rectangle b, int fontHeight, boolean primary) {
        Font font = titleFont();
        g.setFont(font);
        int width = textWidth(title, font);
        int height = textHeight(font);
        if (isHorizontal()) {
            int y = primary ? b.y + TICK + GAP + fontHeight + GAP : b.bottom() - TICK - GAP - fontHeight - GAP - height;
            g.drawText(title, b.x + (b.width - width) / 2, y);
            return;
        }
        int x = primary ? b.x : b.right() - height;
        g.pushState();
        try {
            g.translate(x, b.y + (b.height + width) / 2);
            g.rotate(-90);
            g.drawText(title, 0, 0);
        } catch (RuntimeException e) {
            // Graphics without rotation: the title is written across at the top.
            g.restoreState();
            g.drawText(title, x, b.y);
        } finally {
            g.popState();
        }
    }

    private void drawTick(Graphics g, int pos, int line, int length) {
        if (isHorizontal()) {
            g.drawLine(pos, line, pos, line + length);
        } else {
            g.drawLine(line, pos, line + length, pos);
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
