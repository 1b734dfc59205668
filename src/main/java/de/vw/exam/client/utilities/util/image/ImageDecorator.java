/*
 * Wraps JFace's DecorationOverlayIcon so callers can lay an overlay, such as
 * ImageConstants.OVERLAY_FAIL, over a base icon in one call.
 */
package de.vw.exam.client.utilities.util.image;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;

/**
 * Combines images.
 */
public final class ImageDecorator {

    private ImageDecorator() {
    }

    /**
     * Puts an overlay on a base image.
     * @param base the base image
     * @param overlay the overlay image
     * @param position the quadrant of the overlay, an {@code IDecoration} constant such as
     *            {@code IDecoration.TOP_LEFT} (0)
     * @return a descriptor of the combined image
     */
    public static ImageDescriptor decorateImage(final ImageDescriptor base, final ImageDescriptor overlay,
            final int position) {
        // Only a descriptor is built here. The combined image is drawn when the descriptor creates
        // an image, for example when it is put into an image registry.
        return new DecorationOverlayIcon(base, overlay, position);
    }
}
