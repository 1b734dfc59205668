// Stands in for the Nebula Gallery default item renderer (not served by any registry).
package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Draws an item as its image, scaled down to fit and centred, above its text (shortened with
 * "..." when too long). A selected item gets the selection background.
 */
public class DefaultGalleryItemRenderer {

    /** Draws the item into the given cell. */
    void draw(GC gc, GalleryItem item, int x, int y, int width, int height, boolean selected) {
        Display display = gc.getDevice() instanceof Display ? (Display) gc.getDevice() : Display.getCurrent();
        if (selected) {
            gc.setBackground(display.getSystemColor(SWT.COLOR_LIST_SELECTION));
            gc.fillRectangle(x, y, width, height);
        }
        String text = item.getText();
        int textHeight = (text == null || text.isEmpty()) ? 0 : gc.getFontMetrics().getHeight() + 2;
        Image image = item.getImage();
        if (image != null && !image.isDisposed()) {
            Rectangle size = image.getBounds();
            int room = Math.max(1, height - textHeight - 4);
            double scale = Math.min(1.0, Math.min((width - 4) / (double) size.width, room / (double) size.height));
            int w = Math.max(1, (int) (size.width * scale));
            int h = Math.max(1, (int) (size.height * scale));
            gc.drawImage(image, 0, 0, size.width, size.height, x + (width - w) / 2, y + 2 + (room - h) / 2, w, h);
        }
        if (textHeight > 0) {
            String shown = shorten(gc, text, width - 4);
            Point extent = gc.textExtent(shown);
            gc.setForeground(display.getSystemColor(selected ? SWT.COLOR_LIST_SELECTION_TEXT
                : SWT.COLOR_LIST_FOREGROUND));
            gc.drawText(shown, x + (width - extent.x) / 2, y + height - textHeight, true);
        }
    }

    private static String shorten(GC gc, String text, int width) {
        if (gc.textExtent(text).x <= width) {
            return text;
        }
        String shown = text;
        while (!shown.isEmpty() && gc.textExtent(shown + "...").x > width) {
            shown = shown.substring(0, shown.length() - 1);
        }
        return shown + "...";
    }
}
