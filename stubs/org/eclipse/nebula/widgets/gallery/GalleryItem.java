// Stands in for the Nebula Gallery item (not served by any registry): a group or an image item.
package org.eclipse.nebula.widgets.gallery;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Item;

/**
 * An item of a {@link Gallery}: a group when created on the gallery, an image item with a text
 * when created on a group. Disposing an item disposes its children and removes it from the view.
 */
public class GalleryItem extends Item {

    private final Gallery gallery;

    private final GalleryItem parentItem;

    private final List<GalleryItem> children = new ArrayList<>();

    /**
     * Creates a group.
     *
     * @param parent the gallery
     * @param style SWT style bits
     */
    public GalleryItem(Gallery parent, int style) {
        super(parent, style);
        gallery = parent;
        parentItem = null;
        parent.addItem(this);
    }

    /**
     * Creates an item within a group.
     *
     * @param parent the group
     * @param style SWT style bits
     */
    public GalleryItem(GalleryItem parent, int style) {
        super(parent, style);
        gallery = parent.gallery;
        parentItem = parent;
        parent.children.add(this);
        gallery.itemsChanged();
    }

    /** @return the child items */
    public GalleryItem[] getItems() {
        checkWidget();
        return children.toArray(new GalleryItem[0]);
    }

    int getItemCount() {
        return children.size();
    }

    @Override
    public void setImage(Image image) {
        super.setImage(image);
        gallery.redraw();
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        gallery.redraw();
    }

    @Override
    public void dispose() {
        if (isDisposed()) {
            return;
        }
        super.dispose();
        for (GalleryItem child : children.toArray(new GalleryItem[0])) {
            child.dispose();
        }
        if (parentItem != null) {
            parentItem.children.remove(this);
            if (!gallery.isDisposed()) {
                gallery.itemsChanged();
            }
        } else {
            gallery.itemRemoved(this);
        }
    }
}
