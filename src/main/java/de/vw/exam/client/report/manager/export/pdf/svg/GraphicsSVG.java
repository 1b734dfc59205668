/*
 * Translates Draw2D painting calls into Java2D calls on a Batik SVGGraphics2D, so the figures
 * painted with it become elements of an SVG DOM document. getInstance builds the document and
 * shifts the origin so that the requested area starts at the canvas corner. Each drawing method
 * pushes the current SWT foreground or background color into Batik just before its shape, and line
 * width and style are turned into an AWT stroke whenever they change. pushState saves colors,
 * font, line settings and Batik's transform and clip on a stack, and restoreState and popState put
 * them back. The caller reads the result through getSVGGraphics2D.
 */
package de.vw.exam.client.report.manager.export.pdf.svg;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Draw2D graphics that paints figures into an SVG document through Batik's {@link SVGGraphics2D}.
 * Coordinates are those of the figures; the area given to {@link #getInstance(Rectangle)} becomes
 * the SVG canvas.
 */
public final class GraphicsSVG extends Graphics {

    /** Saved drawing state, see {@link #pushState()}. */
    private static final class State {
        final Color fg, bg;
        final Font font;
        final int lineWidth, lineStyle;
        final boolean xor;
        final AffineTransform transform;
        final Shape clip;

        /**
         * Reads everything restoreState later writes back, including Batik's transform and clip,
         * which hold the effect of any translate, scale, rotate or clipRect calls made after the
         * push.
         */
        State(GraphicsSVG g) {
            fg = g.foreground;
            bg = g.background;
            font = g.font;
            lineWidth = g.lineWidth;
            lineStyle = g.lineStyle;
            xor = g.xorMode;
            transform = g.svg.getTransform();
            clip = g.svg.getClip();
        }
    }

    /**
     * Receives every drawing call and holds the current transform, clip, stroke and font as its
     * own state.
     */
    private final SVGGraphics2D svg;
    /**
     * Stack of pushState snapshots, newest first; push, peek and pop all work on the same end.
     */
    private final Deque<State> states = new ArrayDeque<>();
    /**
     * The SWT colors are kept here and turned into AWT colors only by draw() and fill(), so one
     * Batik color slot serves both.
     */
    private Color foreground;
    private Color background;
    private Font font;
    /**
     * Draw2D line settings; applyStroke turns them into the Batik stroke.
     */
    private int lineWidth = 1;
    private int lineStyle = LINE_SOLID;
    /** SVG has no XOR drawing: the mode is only kept for {@link #getXORMode()}. */
    private boolean xorMode;

    /**
     * The translate comes before the clip because Batik reads the clip in the transformed user
     * space, so the clip is given in figure coordinates. Together they map the bounds onto the
     * canvas from (0,0) to (width,height). For bounds (50,20,200,100), figure point (50,20) is
     * drawn at SVG (0,0). applyStroke runs last so that the initial width 1 and solid style reach
     * Batik.
     */
    private GraphicsSVG(SVGGraphics2D svg, Rectangle bounds) {
        this.svg = svg;
        Display display = Display.getDefault();
        foreground = display.getSystemColor(SWT.COLOR_BLACK);
        background = display.getSystemColor(SWT.COLOR_WHITE);
        setFont(display.getSystemFont());
        svg.translate(-bounds.x, -bounds.y);
        svg.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        svg.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        applyStroke();
    }

    /**
     * Creates a graphics on a new SVG document whose canvas is the given area.
     *
     * @param bounds area of the figures to draw, in figure coordinates
     * @return the graphics
     */
    public static GraphicsSVG getInstance(Rectangle bounds) {
        // A DOM document with the SVG namespace and root element svg receives the elements Batik
        // generates; the canvas size becomes the width and height of the SVG.
        org.w3c.dom.Document document = GenericDOMImplementation.getDOMImplementation()
                .createDocument("http://www.w3.org/2000/svg", "svg", null);
        SVGGraphics2D svg = new SVGGraphics2D(document);
        svg.setSVGCanvasSize(new Dimension(bounds.width, bounds.height));
        return new GraphicsSVG(svg, bounds);
    }

    /**
     * @return the Batik graphics holding what was drawn, e.g. to stream the SVG document
     */
    public SVGGraphics2D getSVGGraphics2D() {
        return svg;
    }

    /**
     * Copies red, green, blue and alpha into a new AWT color on every call; nothing is cached.
     */
    private static java.awt.Color awt(Color c) {
        return new java.awt.Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

    /**
     * Called right before every outline or text operation, because fills switch the same Batik
     * color to the background.
     */
    private void draw() {
        svg.setColor(awt(foreground));
    }

    /**
     * Called right before every fill. Because setColor also sets Batik's paint, it replaces any
     * gradient left behind by fillGradient.
     */
    private void fill() {
        svg.setColor(awt(background));
    }

    /**
     * A width below 1 is raised to 1. Dash lengths grow with the width so the pattern keeps its
     * proportions on thick lines: LINE_DASH at width 3 becomes 54 on, 18 off. Styles without a
     * case, such as LINE_SOLID, get a null dash array, which BasicStroke draws solid. Butt caps
     * make the dashes end exactly at their lengths; the miter limit of 10 and the dash phase of 0
     * are fixed.
     */
    private void applyStroke() {
        float w = Math.max(1, lineWidth);
        float[] dash;
        switch (lineStyle) {
        case LINE_DASH:
            dash = new float[] {18, 6};
            break;
        case LINE_DOT:
            dash = new float[] {3, 3};
            break;
        case LINE_DASHDOT:
            dash = new float[] {9, 6, 3, 6};
            break;
        case LINE_DASHDOTDOT:
            dash = new float[] {9, 3, 3, 3, 3, 3};
            break;
        default:
            dash = null;
        }
        if (dash != null) {
            for (int i = 0; i < dash.length; i++) {
                dash[i] *= w;
            }
        }
        svg.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, 0));
    }

    /**
     * Splits Draw2D's interleaved x,y array into the separate x and y arrays that AWT polygons
     * need: [10,20,30,40] becomes x {10,30} and y {20,40}. The integer division drops an odd final
     * value.
     */
    private static int[][] xy(PointList points) {
        int[] p = points.toIntArray();
        int[][] r = new int[2][p.length / 2];
        for (int i = 0; i < p.length / 2; i++) {
            r[0][i] = p[2 * i];
            r[1][i] = p[2 * i + 1];
        }
        return r;
    }

    /**
     * Converts the image pixel by pixel into an ARGB BufferedImage that Batik can embed. Each
     * pixel value goes through the palette, which handles both indexed and direct palettes. The
     * transparent pixel gets alpha 0 and every other pixel the alpha the image data gives for it.
     * The cost grows with width times height and is paid on every drawImage call.
     */
    private static BufferedImage toAwt(Image image) {
        ImageData data = image.getImageData();
        BufferedImage result = new BufferedImage(data.width, data.height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < data.height; y++) {
            for (int x = 0; x < data.width; x++) {
                int pixel = data.getPixel(x, y);
                RGB rgb = data.palette.getRGB(pixel);
                int alpha = pixel == data.transparentPixel ? 0 : data.getAlpha(x, y);
                result.setRGB(x, y, alpha << 24 | rgb.red << 16 | rgb.green << 8 | rgb.blue);
            }
        }
        return result;
    }

    @Override
    public void clipRect(Rectangle r) {
        svg.clipRect(r.x, r.y, r.width, r.height);
    }

    @Override
    public void dispose() {
        states.clear();
        svg.dispose();
    }

    @Override
    public void drawArc(int x, int y, int w, int h, int offset, int length) {
        // Draw2D and AWT share the arc convention: start angle and extent in degrees,
        // counter-clockwise from three o'clock.
        draw();
        svg.drawArc(x, y, w, h, offset, length);
    }

    @Override
    public void drawFocus(int x, int y, int w, int h) {
        // The style is put back through setLineStyle so that the stroke is rebuilt too; the focus
        // box uses the current foreground color and width.
        int style = lineStyle;
        setLineStyle(LINE_DOT);
        drawRectangle(x, y, w, h);
        setLineStyle(style);
    }

    @Override
    public void drawImage(Image srcImage, int x, int y) {
        // Images ignore the foreground color; no observer is passed because the converted image is
        // already complete.
        svg.drawImage(toAwt(srcImage), x, y, null);
    }

    @Override
    public void drawImage(Image srcImage, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Draw2D passes source and then destination as origin plus size, while AWT wants the
        // destination corners first and then the source corners. Source (0,0,16,16) drawn to
        // destination (100,50,32,32) becomes dest 100,50,132,82 and src 0,0,16,16, which scales
        // the image by 2.
        svg.drawImage(toAwt(srcImage), x2, y2, x2 + w2, y2 + h2, x1, y1, x1 + w1, y1 + h1, null);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        draw();
        svg.drawLine(x1, y1, x2, y2);
    }

    @Override
    public void drawOval(int x, int y, int w, int h) {
        draw();
        svg.drawOval(x, y, w, h);
    }

    @Override
    public void drawPolygon(PointList points) {
        int[][] p = xy(points);
        draw();
        svg.drawPolygon(p[0], p[1], p[0].length);
    }

    @Override
    public void drawPolyline(PointList points) {
        int[][] p = xy(points);
        draw();
        svg.drawPolyline(p[0], p[1], p[0].length);
    }

    @Override
    public void drawRectangle(int x, int y, int width, int height) {
        draw();
        svg.drawRect(x, y, width, height);
    }

    @Override
    public void drawRoundRectangle(Rectangle r, int arcWidth, int arcHeight) {
        draw();
        svg.drawRoundRect(r.x, r.y, r.width, r.height, arcWidth, arcHeight);
    }

    /** Draws one line of text, its top left corner at x, y (as SWT does). */
    @Override
    public void drawString(String s, int x, int y) {
        draw();
        // SWT places text by its top edge and AWT by its baseline, so the AWT font's ascent is
        // added: with ascent 12, y 30 becomes baseline 42.
        svg.drawString(s, x, y + svg.getFontMetrics().getAscent());
    }

    /** Draws text with line breaks and tabs, its top left corner at x, y. */
    @Override
    public void drawText(String s, int x, int y) {
        // The line height comes from the AWT font Batik draws with, not from getFontMetrics.
        // Splitting with limit -1 keeps trailing empty strings, so text that ends in a line break
        // still advances past an empty last line; both CRLF and LF break lines. Each tab becomes
        // eight spaces rather than a jump to a tab stop.
        int lineHeight = svg.getFontMetrics().getHeight();
        for (String line : s.split("\r?\n", -1)) {
            drawString(line.replace("\t", "        "), x, y);
            y += lineHeight;
        }
    }

    @Override
    public void fillArc(int x, int y, int w, int h, int offset, int length) {
        fill();
        svg.fillArc(x, y, w, h, offset, length);
    }

    /** Fills from the foreground to the background color, top down or left to right. */
    @Override
    public void fillGradient(int x, int y, int w, int h, boolean vertical) {
        // The gradient runs from (x,y) to (x,y+h) when vertical and to (x+w,y) otherwise. It stays
        // Batik's paint only until the next draw() or fill() sets a color.
        svg.setPaint(new GradientPaint(x, y, awt(foreground), vertical ? x : x + w, vertical ? y + h : y, awt(background)));
        svg.fillRect(x, y, w, h);
    }

    @Override
    public void fillOval(int x, int y, int w, int h) {
        fill();
        svg.fillOval(x, y, w, h);
    }

    @Override
    public void fillPolygon(PointList points) {
        int[][] p = xy(points);
        fill();
        svg.fillPolygon(p[0], p[1], p[0].length);
    }

    @Override
    public void fillRectangle(int x, int y, int width, int height) {
        fill();
        svg.fillRect(x, y, width, height);
    }

    @Override
    public void fillRoundRectangle(Rectangle r, int arcWidth, int arcHeight) {
        fill();
        svg.fillRoundRect(r.x, r.y, r.width, r.height, arcWidth, arcHeight);
    }

    @Override
    public void fillString(String s, int x, int y) {
        // The box is measured with the AWT font, so it matches where drawString puts the text. It
        // is filled with the background color before the text is drawn over it.
        java.awt.FontMetrics m = svg.getFontMetrics();
        fillRectangle(x, y, m.stringWidth(s), m.getHeight());
        drawString(s, x, y);
    }

    @Override
    public void fillText(String s, int x, int y) {
        java.awt.FontMetrics m = svg.getFontMetrics();
        // Lines are split and tab-expanded exactly as drawText does it, so the box is as wide as
        // the widest line and one line height tall per line: three lines at height 15 give 45.
        String[] lines = s.split("\r?\n", -1);
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, m.stringWidth(line.replace("\t", "        ")));
        }
        fillRectangle(x, y, width, m.getHeight() * lines.length);
        drawText(s, x, y);
    }

    @Override
    public Color getBackgroundColor() {
        return background;
    }

    @Override
    public Rectangle getClip(Rectangle rect) {
        // The bounds are in the current user space, so they reflect later translate and scale
        // calls; they are copied into the caller's rectangle.
        java.awt.Rectangle c = svg.getClipBounds();
        rect.setBounds(new Rectangle(c.x, c.y, c.width, c.height));
        return rect;
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public FontMetrics getFontMetrics() {
        // These measures come from SWT for the SWT font, not from the AWT font used for drawing.
        return FigureUtilities.getFontMetrics(font);
    }

    @Override
    public Color getForegroundColor() {
        return foreground;
    }

    @Override
    public int getLineStyle() {
        return lineStyle;
    }

    @Override
    public int getLineWidth() {
        return lineWidth;
    }

    @Override
    public boolean getXORMode() {
        return xorMode;
    }

    @Override
    public void popState() {
        // The top state stays on the stack while restoreState applies it and is removed only
        // afterwards; both steps need an earlier pushState.
        restoreState();
        states.pop();
    }

    @Override
    public void pushState() {
        states.push(new State(this));
    }

    @Override
    public void restoreState() {
        // Peeks without popping, so the same state can be restored many times. setFont rebuilds
        // Batik's font from the saved SWT font, and applyStroke rebuilds the stroke from the saved
        // width and style.
        State s = states.peek();
        foreground = s.fg;
        background = s.bg;
        setFont(s.font);
        lineWidth = s.lineWidth;
        lineStyle = s.lineStyle;
        xorMode = s.xor;
        svg.setTransform(s.transform);
        svg.setClip(s.clip);
        applyStroke();
    }

    @Override
    public void scale(double amount) {
        // Scales both axes by the same factor around the current origin; a popState undoes it
        // through the saved transform.
        svg.scale(amount, amount);
    }

    /** Rotates the coordinates clockwise by the given degrees. */
    @Override
    public void rotate(float degrees) {
        svg.rotate(Math.toRadians(degrees));
    }

    @Override
    public void setBackgroundColor(Color rgb) {
        background = rgb;
        // Also sets Batik's background, which Graphics2D uses for clearRect; fills still get the
        // color through fill().
        svg.setBackground(awt(rgb));
    }

    @Override
    public void setClip(Rectangle r) {
        // Replaces the clip in current user coordinates instead of intersecting it, unlike
        // clipRect.
        svg.setClip(r.x, r.y, r.width, r.height);
    }

    /** Takes the SWT font; its point height is scaled to pixels with the device's resolution. */
    @Override
    public void setFont(Font f) {
        font = f;
        // Only the first FontData is used, and its bold and italic bits map to the AWT styles. The
        // size is the point height times the vertical DPI over 72: 9 pt at 96 DPI gives 12 px. The
        // font is made at size 1 and then derived, so the size can be fractional: 10 pt at 96 DPI
        // gives about 13.33.
        FontData data = f.getFontData()[0];
        int style = ((data.getStyle() & SWT.BOLD) != 0 ? java.awt.Font.BOLD : 0)
                | ((data.getStyle() & SWT.ITALIC) != 0 ? java.awt.Font.ITALIC : 0);
        float size = data.getHeight() * f.getDevice().getDPI().y / 72f;
        svg.setFont(new java.awt.Font(data.getName(), style, 1).deriveFont(size));
    }

    @Override
    public void setForegroundColor(Color rgb) {
        // Kept only as the SWT color; draw() applies it to the next outline or text.
        foreground = rgb;
    }

    @Override
    public void setLineStyle(int style) {
        // applyStroke runs again so that the next shape uses the new style.
        lineStyle = style;
        applyStroke();
    }

    @Override
    public void setLineWidth(int width) {
        // applyStroke runs again so that the next shape uses the new width.
        lineWidth = width;
        applyStroke();
    }

    @Override
    public void setXORMode(boolean b) {
        xorMode = b;
    }

    @Override
    public void translate(int dx, int dy) {
        // Shifts Batik's transform; pushState and popState save and restore it.
        svg.translate(dx, dy);
    }
}
