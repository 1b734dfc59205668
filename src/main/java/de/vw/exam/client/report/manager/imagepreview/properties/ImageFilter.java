/*
 * Property-section filter that decides from the file name alone whether an attachment is an image;
 * the file content is never read.
 */
package de.vw.exam.client.report.manager.imagepreview.properties;

import de.vw.exam.client.report.datamodel.Attachment;

import java.util.Locale;

import org.eclipse.jface.viewers.IFilter;

/**
 * Selects an {@link Attachment} that is an image, i.e. whose name ends with the extension of an
 * image format SWT reads (case-insensitive).
 */
public class ImageFilter implements IFilter {

    /** Extensions of the image formats SWT reads. */
    private static final String[] IMAGE_EXTENSIONS = {
        ".bmp", ".gif", ".ico", ".jpeg", ".jpg", ".png", ".tif", ".tiff" };

    /**
     * @see org.eclipse.jface.viewers.IFilter#select(java.lang.Object)
     */
    @Override
    public boolean select(Object toTest) {
        // Any object that is not an Attachment is never selected.
        if (toTest instanceof Attachment) {
            String name = ((Attachment) toTest).getName();
            // As elsewhere, the extension starts at the last dot after the first character.
            if (name != null && name.lastIndexOf('.') > 0) {
                // The extension keeps its dot and is lower-cased with Locale.ROOT, so "Photo.JPG"
                // gives ".jpg" in every locale. A name without a dot, or with only a leading dot
                // such as ".png", is not selected.
                String extension = name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT);
                // A linear search over eight entries; the first match ends the method.
                for (String imageExtension : IMAGE_EXTENSIONS) {
                    if (imageExtension.equals(extension)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
