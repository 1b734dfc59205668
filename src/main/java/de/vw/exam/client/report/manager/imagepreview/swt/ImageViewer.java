/*
 * A subclass of SWTImageCanvas that fits the image again whenever the widget is resized or gets a
 * new image, so the whole image is always visible.
 */
package de.vw.exam.client.report.manager.imagepreview.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A preview of an image: an {@link SWTImageCanvas} that always fits the image to its size, also
 * when it is resized.
 */
public class ImageViewer extends SWTImageCanvas {

    /**
     * Creates the viewer.
     */
    public ImageViewer(Composite parent, int style) {
        super(parent, style);
        // Fitted after the Resize event, as the canvas changes its scroll bars then.
        addListener(SWT.Resize, e -> getDisplay().asyncExec(() -> {
            if (!isDisposed()) {
                fitCanvas();
            }
        }));
    }

    /**
     * Shows a copy of the given image fitted to the viewer; null clears it. The caller keeps the
     * image and disposes it.
     */
    public void setImage(Image image) {
        // setImageData gives the canvas its own image made from the copied data and shows it at
        // original size; fitCanvas then replaces that scale.
        setImageData(image != null ? image.getImageData() : null);
        fitCanvas();
    }
}
