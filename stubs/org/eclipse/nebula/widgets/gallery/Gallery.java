// Stands in for the Nebula Gallery widget (not served by any registry): a canvas of image items.
package org.eclipse.nebula.widgets.gallery;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * A scrollable canvas showing groups (top-level items) of image items in a grid. The group
 * renderer decides the item size and margins, the item renderer draws each item. A mouse click
 * selects an item and sends SWT.Selection.
 */
public class Gallery extends Canvas {

    private final List<GalleryItem> items = new ArrayList<>();

    /**
     * At most one item is selected here, even with SWT.MULTI; Nebula's Gallery keeps several
     * selected items under SWT.MULTI.
     */
    private GalleryItem selection;

    private NoGroupRenderer groupRenderer = new NoGroupRenderer();

    private DefaultGalleryItemRenderer itemRenderer = new DefaultGalleryItemRenderer();

    /**
     * @param parent the parent composite
     * @param style SWT style bits (e.g. SWT.V_SCROLL | SWT.SINGLE)
     */
    public Gallery(Composite parent, int style) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        addListener(SWT.Paint, e -> paint(e.gc));
        addListener(SWT.Resize, e -> updateScrollBar());
        addListener(SWT.MouseDown, this::select);
        addListener(SWT.Dispose, e -> {
            for (GalleryItem item : getItems()) {
                item.dispose();
            }
        });
        ScrollBar bar = getVerticalBar();
        if (bar != null) {
            bar.addListener(SWT.Selection, e -> redraw());
        }
    }

    /** @param renderer lays out the items of each group */
    public void setGroupRenderer(NoGroupRenderer renderer) {
        checkWidget();
        groupRenderer = renderer;
        itemsChanged();
    }

    /** @param renderer draws each item */
    public void setItemRenderer(DefaultGalleryItemRenderer renderer) {
        checkWidget();
        itemRenderer = renderer;
        redraw();
    }

    /** @return the top-level items (groups) */
    public GalleryItem[] getItems() {
        return items.toArray(new GalleryItem[0]);
    }

    /** @return the selected item, or an empty array */
    public GalleryItem[] getSelection() {
        return selection == null ? new GalleryItem[0] : new GalleryItem[] {selection};
    }

    void addItem(GalleryItem item) {
        items.add(item);
        itemsChanged();
    }

    /** Called by an item when it is disposed. */
    void itemRemoved(GalleryItem item) {
        items.remove(item);
        if (selection == item || (selection != null && selection.isDisposed())) {
            selection = null;
        }
        if (!isDisposed()) {
            itemsChanged();
        }
    }

    /** Called when items are added, removed or changed. */
    void itemsChanged() {
        updateScrollBar();
        redraw();
    }

    private int scrollOffset() {
        ScrollBar bar = getVerticalBar();
        return bar == null ? 0 : bar.getSelection();
    }

    private void updateScrollBar() {
        ScrollBar bar = getVerticalBar();
        if (bar == null) {
            return;
        }
        Rectangle area = getClientArea();
        int height = contentHeight(area.width);
        bar.setMaximum(Math.max(height, 1));
        bar.setThumb(Math.max(1, Math.min(area.height, height)));
        bar.setPageIncrement(Math.max(1, area.height));
        bar.setIncrement(Math.max(1, groupRenderer.getItemHeight() / 4));
        bar.setVisible(height > area.height);
    }

    private int contentHeight(int width) {
        int height = 0;
        for (GalleryItem group : items) {
            height += groupRenderer.groupHeight(width, group.getItemCount());
        }
        return height;
    }

    /** Draws the visible items when gc is given, else returns the item at (x, y) or null. */
    private GalleryItem layout(GC gc, int x, int y) {
        Rectangle area = getClientArea();
        int top = -scrollOffset();
        for (GalleryItem group : items) {
            GalleryItem[] children = group.getItems();
            for (int i = 0; i < children.length; i++) {
                Rectangle r = groupRenderer.itemBounds(area.width, i);
                r.y += top;
                if (gc != null && r.intersects(area)) {
                    itemRenderer.draw(gc, children[i], r.x, r.y, r.width, r.height, children[i] == selection);
                } else if (gc == null && r.contains(x, y)) {
                    return children[i];
                }
            }
            top += groupRenderer.groupHeight(area.width, children.length);
        }
        return null;
    }

    private void paint(GC gc) {
        Rectangle area = getClientArea();
        gc.setBackground(getBackground());
        gc.fillRectangle(area);
        layout(gc, 0, 0);
    }

    private void select(Event e) {
        if (e.button != 1) {
            return;
        }
        GalleryItem hit = layout(null, e.x, e.y);
        if (hit != selection) {
            selection = hit;
            redraw();
            if (hit != null) {
                Event event = new Event();
                event.item = hit;
                notifyListeners(SWT.Selection, event);
            }
        }
    }
}
