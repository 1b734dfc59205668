// Stands in for the Nebula Gallery group renderer without group headers (not served by any registry).
package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Lays out the items of a group as a grid of equal cells without a group title. With auto margin
 * the spare width is spread evenly between the columns (at least the minimum margin).
 */
public class NoGroupRenderer {

    private int minMargin = 10;

    private int itemWidth = 80;

    private int itemHeight = 80;

    private boolean autoMargin;

    /** @param minMargin the least space between items in pixels */
    public void setMinMargin(int minMargin) {
        this.minMargin = Math.max(0, minMargin);
    }

    /** @param itemWidth the width of an item cell */
    public void setItemWidth(int itemWidth) {
        this.itemWidth = Math.max(1, itemWidth);
    }

    /** @param itemHeight the height of an item cell */
    public void setItemHeight(int itemHeight) {
        this.itemHeight = Math.max(1, itemHeight);
    }

    /** @param autoMargin true to spread the spare width between the columns */
    public void setAutoMargin(boolean autoMargin) {
        this.autoMargin = autoMargin;
    }

    int getItemHeight() {
        return itemHeight;
    }

    private int columns(int width) {
        return Math.max(1, (width - minMargin) / (itemWidth + minMargin));
    }

    private int margin(int width) {
        if (!autoMargin) {
            return minMargin;
        }
        int cols = columns(width);
        return Math.max(minMargin, (width - cols * itemWidth) / (cols + 1));
    }

    /** @return the height of a group of count items for the given width */
    int groupHeight(int width, int count) {
        int rows = (count + columns(width) - 1) / columns(width);
        return rows * (itemHeight + minMargin) + (rows > 0 ? minMargin : 0);
    }

    /** @return the cell of the item at the given index, relative to the group's top */
    Rectangle itemBounds(int width, int index) {
        int cols = columns(width);
        int margin = margin(width);
        int col = index % cols;
        int row = index / cols;
        return new Rectangle(margin + col * (itemWidth + margin), minMargin + row * (itemHeight + minMargin),
            itemWidth, itemHeight);
    }
}
