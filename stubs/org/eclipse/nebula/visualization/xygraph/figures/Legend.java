// Stands in for Nebula XYGraph's Legend (not served by any registry).
package org.eclipse.nebula.visualization.xygraph.figures;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * Lists traces as a short line in the trace color followed by the trace name, in rows that wrap
 * at the available width, optionally framed by a border.
 */
public class Legend extends RectangleFigure {

    private static final int SAMPLE_LINE = 20;

    private static final int GAP = 10;

    private static final int PAD = 4;

    /**
     * Entries come only from addTrace. The constructor drops its graph argument, whereas Nebula's
     * Legend keeps a reference to that graph.
     */
    private final List<Trace> traceList = new ArrayList<>();

    private boolean drawBorder = true;

    private int preferredHeight;

    /** @param xyGraph the graph whose traces are listed */
    public Legend(XYGraph xyGraph) {
        // the traces are added one by one
    }

    /** @return the listed traces (a live list) */
    public List<Trace> getTraceList() {
        return traceList;
    }

    /** @param trace a trace to list */
    public void addTrace(Trace trace) {
        traceList.add(trace);
        revalidate();
        repaint();
    }

    /** @return true if a border is drawn */
    public boolean isDrawBorder() {
        return drawBorder;
    }

    /** @param drawBorder true to draw a border */
    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
        repaint();
    }

    /** @return the height the entries need in one row, at least the set preferred height */
    public int getPreferredHeight() {
        return Math.max(preferredHeight, entries(-1, null).height);
    }

    /** @param height the least height of the legend */
    public void setPreferredHeight(int height) {
        preferredHeight = height;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize(int wHint, int hHint) {
        Dimension size = entries(wHint, null);
        size.height = Math.max(size.height, preferredHeight);
        return size;
    }

    @Override
    protected void fillShape(Graphics graphics) {
        graphics.fillRectangle(getBounds());
        entries(getBounds().width, graphics);
    }

    @Override
    protected void outlineShape(Graphics graphics) {
        if (drawBorder) {
            Rectangle r = getBounds().getCopy();
            graphics.drawRectangle(r.x, r.y, r.width - 1, r.height - 1);
        }
    }

    /** Lays out (and with graphics draws) the entries; returns the size they take. */
    private Dimension entries(int width, Graphics g) {
        if (traceList.isEmpty()) {
            return new Dimension(0, 0);
        }
        Font font = getFont() != null ? getFont() : Display.getDefault().getSystemFont();
        int rowHeight = FigureUtilities.getFontMetrics(font).getHeight();
        Rectangle b = getBounds();
        int x = PAD;
        int y = PAD;
        int maxX = 0;
        if (g != null) {
            g.setFont(font);
        }
        for (Trace trace : traceList) {
            String name = trace.getName() == null ? "" : trace.getName();
            int entryWidth = SAMPLE_LINE + PAD + FigureUtilities.getTextExtents(name, font).width;
            if (x > PAD && width > 0 && x + entryWidth + PAD > width) {
                x = PAD;
                y += rowHeight + 2;
            }
            if (g != null) {
                g.setForegroundColor(trace.getTraceColor());
                g.setLineWidth(2);
                g.drawLine(b.x + x, b.y + y + rowHeight / 2, b.x + x + SAMPLE_LINE, b.y + y + rowHeight / 2);
                g.setLineWidth(1);
                g.setForegroundColor(getForegroundColor());
                g.drawText(name, b.x + x + SAMPLE_LINE + PAD, b.y + y);
            }
            maxX = Math.max(maxX, x + entryWidth);
            x += entryWidth + GAP;
        }
        return new Dimension(maxX + PAD, y + rowHeight + PAD);
    }
}
