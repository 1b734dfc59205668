/*
 * Keeps one image and a zoom factor, with the scroll bar selections as the scroll position. Every
 * zoom or size change first sets the scale, then updateScrollBars sets the bars' visibility and
 * ranges, and then redraw lets paint draw only the visible source region. getOrigin ties these
 * steps together: it turns scale, client area and bar selections into the image's top left corner,
 * and both zooming and painting use it. Bar updates that arise during Resize and Paint are
 * deferred with asyncExec and merged through a flag.
 */
package de.vw.exam.client.report.manager.imagepreview.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * A scrollable canvas that shows one image, zoomed in or out around the centre of the view, fitted
 * to the window or at its original size. Scroll bars appear only while the zoomed image is larger
 * than the canvas; a smaller image is centred. The canvas owns the SWT image made from the data.
 */
public class SWTImageCanvas extends Canvas {

    /** Factor of one zoom step. */
    private static final double ZOOM_STEP = 1.25;

    /** Largest zoom factor. */
    private static final double MAX_SCALE = 32;

    /** The image shown, null if none. */
    private Image image;

    /** The zoom factor: 1 shows the original size. */
    private double scale = 1;

    /** The client area the scroll bar ranges were last set for. */
    private Rectangle barsClientArea;

    /** Whether an update of the scroll bars is queued. */
    private boolean barsUpdateQueued;

    /**
     * Creates the canvas; horizontal and vertical scroll bars are always added to the style.
     */
    public SWTImageCanvas(Composite parent, int style) {
        // DOUBLE_BUFFERED avoids flicker while scrolling, and NO_BACKGROUND leaves the clearing to
        // paint, which fills the whole client area itself. A change of bar selection needs only a
        // redraw, because paint reads the selections through getOrigin.
        super(parent, style | SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
        addPaintListener(e -> paint(e.gc));
        addListener(SWT.Resize, e -> queueScrollBarsUpdate());
        getHorizontalBar().addListener(SWT.Selection, e -> redraw());
        getVerticalBar().addListener(SWT.Selection, e -> redraw());
        addDisposeListener(e -> disposeImage());
    }

    /**
     * Shows the given image data at its original size, scrolled to the top left corner; null
     * clears the canvas. The previous image is disposed.
     */
    public void setImageData(ImageData data) {
        // The old image is freed first so that only one SWT image is held at a time. showOriginal
        // runs even for null, which resets the scale and the bars.
        disposeImage();
        if (data != null) {
            image = new Image(getDisplay(), data);
        }
        showOriginal();
    }

    /**
     * Zooms in one step, keeping the point in the centre of the view.
     */
    public void zoomIn() {
        // A step that would pass MAX_SCALE is refused, not clamped: at a scale of 30, 30 × 1.25 =
        // 37.5, so the scale stays 30.
        if (image != null && scale * ZOOM_STEP <= MAX_SCALE) {
            zoomTo(scale * ZOOM_STEP);
        }
    }

    /**
     * Zooms out one step, keeping the point in the centre of the view; the image stays at least
     * one pixel wide and high.
     */
    public void zoomOut() {
        if (image != null) {
            Rectangle bounds = image.getBounds();
            double next = scale / ZOOM_STEP;
            // The check uses the image's own size: a 100 px wide image stops at scale 0.01 (1 px),
            // because the next step, 0.008, would give 0.8 px.
            if (bounds.width * next >= 1 && bounds.height * next >= 1) {
                zoomTo(next);
            }
        }
    }

    /**
     * Scales the image to the largest size that fits the canvas without scroll bars, keeping its
     * aspect ratio (small images are enlarged). Does nothing while the canvas has no size.
     */
    public void fitCanvas() {
        Point area = getAvailableSize();
        if (image == null || area.x <= 0 || area.y <= 0) {
            return;
        }
        Rectangle bounds = image.getBounds();
        // The smaller ratio makes both sides fit: an area of 400×300 and an image of 800×400 give
        // min(0.5, 0.75) = 0.5, drawn at 400×200. The result is not limited by MAX_SCALE, so a
        // 10×10 image in that area gets a scale of 30.
        scale = Math.min((double) area.x / bounds.width, (double) area.y / bounds.height);
        updateScrollBars();
        redraw();
    }

    /**
     * Shows the image at its original size, scrolled to the top left corner.
     */
    public void showOriginal() {
        scale = 1;
        // The selections are reset before updateScrollBars, because it keeps the current selection
        // of any bar it still needs.
        getHorizontalBar().setSelection(0);
        getVerticalBar().setSelection(0);
        updateScrollBars();
        redraw();
    }

    /**
     * Sets the zoom factor and scrolls so that the image point in the centre of the view stays
     * there.
     */
    private void zoomTo(double newScale) {
        Rectangle area = getClientArea();
        Point origin = getOrigin(area);
        // The centre of the view in image pixels, taken with the old scale and origin. With a view
        // 400 wide, origin -200 and scale 1, centreX is 400; at scale 2 the selection becomes 400
        // × 2 − 200 = 600, which puts image pixel 400 back at view x 200.
        double centreX = (area.width / 2.0 - origin.x) / scale;
        double centreY = (area.height / 2.0 - origin.y) / scale;
        scale = newScale;
        updateScrollBars();
        // Read again because showing or hiding bars in updateScrollBars can change the client
        // area.
        area = getClientArea();
        // ScrollBar.setSelection clamps to the bar's range.
        getHorizontalBar().setSelection((int) Math.round(centreX * scale - area.width / 2.0));
        getVerticalBar().setSelection((int) Math.round(centreY * scale - area.height / 2.0));
        redraw();
    }

    /**
     * Shows each scroll bar only if the zoomed image needs it and sets its range. The decision
     * uses the canvas size, not the client area, so it does not depend on the bars' own state.
     */
    private void updateScrollBars() {
        ScrollBar hBar = getHorizontalBar();
        ScrollBar vBar = getVerticalBar();
        Point scaled = getScaledSize();
        Point area = getAvailableSize();
        // A horizontal bar takes height from the view and can force a vertical bar, and the other
        // way round. Canvas 400×300, zoomed image 500×290 and a bar height of 15 give needH, and
        // then 290 > 285 gives needV.
        boolean needH = scaled.x > area.x;
        boolean needV = scaled.y > area.y;
        if (needH && !needV) {
            needV = scaled.y > area.y - hBar.getSize().y;
        }
        if (needV && !needH) {
            needH = scaled.x > area.x - vBar.getSize().x;
        }
        hBar.setVisible(needH);
        vBar.setVisible(needV);
        Rectangle client = getClientArea();
        // Remembered so that paint can tell when the client area changes after this update.
        barsClientArea = client;
        // The arguments are selection, minimum, maximum, thumb, increment and page increment. The
        // maximum is the zoomed size and the thumb is the visible part, so the largest selection
        // is their difference; a bar that is not needed is reset to 0. The Math.max(…, 1) calls
        // keep every value valid while the canvas or the image has no size.
        hBar.setValues(needH ? hBar.getSelection() : 0, 0, Math.max(scaled.x, 1),
                Math.max(Math.min(client.width, scaled.x), 1), Math.max(client.width / 20, 1),
                Math.max(client.width, 1));
        vBar.setValues(needV ? vBar.getSelection() : 0, 0, Math.max(scaled.y, 1),
                Math.max(Math.min(client.height, scaled.y), 1), Math.max(client.height / 20, 1),
                Math.max(client.height, 1));
    }

    /**
     * Updates the scroll bars and redraws once the current event is handled. A bar changed while
     * GTK lays out or draws the canvas (Resize and Paint events) keeps its old state on the screen.
     */
    private void queueScrollBarsUpdate() {
        // Several Resize or Paint events before the runnable runs queue it only once. The flag is
        // cleared first, so a change made during the update can queue another one.
        if (barsUpdateQueued) {
            return;
        }
        barsUpdateQueued = true;
        getDisplay().asyncExec(() -> {
            barsUpdateQueued = false;
            if (!isDisposed()) {
                updateScrollBars();
                redraw();
            }
        });
    }

    /**
     * Draws the visible part of the image; only that part of the source is scaled.
     */
    private void paint(GC gc) {
        Rectangle area = getClientArea();
        // GTK resizes the client area some time after a scroll bar is shown or hidden, without a
        // Resize event; the bar ranges are then brought up to date.
        if (!area.equals(barsClientArea)) {
            queueScrollBarsUpdate();
        }
        gc.setBackground(getBackground());
        // The whole area is filled each time because NO_BACKGROUND leaves it uncleared; the
        // margins around a centred image get the widget background.
        gc.fillRectangle(area);
        if (image == null) {
            return;
        }
        Rectangle bounds = image.getBounds();
        Point origin = getOrigin(area);
        // The view from 0 to the area size is mapped back to image pixels and clamped to the
        // image. A view 400 wide with origin -600 and scale 2 gives columns 300 to 500.
        int srcX = Math.max(0, (int) Math.floor(-origin.x / scale));
        int srcY = Math.max(0, (int) Math.floor(-origin.y / scale));
        int endX = Math.min(bounds.width, (int) Math.ceil((area.width - origin.x) / scale));
        int endY = Math.min(bounds.height, (int) Math.ceil((area.height - origin.y) / scale));
        // Nothing is visible, for example when the client area has no size.
        if (endX <= srcX || endY <= srcY) {
            return;
        }
        // Both ends are rounded in scaled space and then subtracted, so the drawn width matches
        // the scaled positions of the region's edges and leaves no gaps.
        int destX = origin.x + (int) Math.round(srcX * scale);
        int destY = origin.y + (int) Math.round(srcY * scale);
        int destWidth = (int) Math.round(endX * scale) - (int) Math.round(srcX * scale);
        int destHeight = (int) Math.round(endY * scale) - (int) Math.round(srcY * scale);
        gc.drawImage(image, srcX, srcY, endX - srcX, endY - srcY, destX, destY,
                Math.max(destWidth, 1), Math.max(destHeight, 1));
    }

    /**
     * Returns where the top left corner of the zoomed image lies in the client area: centred if it
     * is smaller than the area, else given by the scroll bars.
     */
    private Point getOrigin(Rectangle area) {
        Point scaled = getScaledSize();
        // An area 400 wide and a zoomed width of 300 give x = 50; a wider image uses the negated
        // bar selection instead.
        int x = scaled.x <= area.width ? (area.width - scaled.x) / 2 : -getHorizontalBar().getSelection();
        int y = scaled.y <= area.height ? (area.height - scaled.y) / 2 : -getVerticalBar().getSelection();
        return new Point(x, y);
    }

    /**
     * Returns the size of the zoomed image, (0, 0) without an image.
     */
    private Point getScaledSize() {
        if (image == null) {
            return new Point(0, 0);
        }
        Rectangle bounds = image.getBounds();
        return new Point((int) Math.round(bounds.width * scale), (int) Math.round(bounds.height * scale));
    }

    /**
     * Returns the inner size of the canvas when no scroll bar is shown.
     */
    private Point getAvailableSize() {
        Point size = getSize();
        // The border lies on both sides, hence twice its width.
        int border = 2 * getBorderWidth();
        return new Point(size.x - border, size.y - border);
    }

    /**
     * Disposes the image, if any.
     */
    private void disposeImage() {
        if (image != null && !image.isDisposed()) {
            image.dispose();
        }
        image = null;
    }
}
