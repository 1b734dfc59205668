/*
 * Wraps one attachment as an Eclipse editor input. The constructor extracts and decodes the image
 * at once, so a bad file fails before any editor opens. getImage turns the kept ImageData into an
 * SWT image on demand. dispose frees that image but keeps the data, so getImage can build it
 * again. Equality decides whether the workbench reuses an editor that is already open.
 */
package de.vw.exam.client.report.manager.imagepreview.editor;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.ImageTools;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The read-only input of the {@link ImageEditor}: an image attachment. The image data is read when
 * the input is created, from the temp file {@link ImageTools} extracts; the SWT image is made on
 * first use and freed by {@link #dispose()}. Inputs of the same attachment are equal, so opening it
 * again activates the open editor.
 */
public class ImageEditorInput implements IEditorInput {

    /** The attachment shown. */
    private final Attachment attachment;

    /** The decoded image data of the attachment. */
    private final ImageData imageData;

    /** The SWT image, made on first use. */
    private Image image;

    /**
     * Reads the image of the attachment.
     *
     * @throws org.eclipse.swt.SWTException if the file can't be extracted or is no readable image
     */
    public ImageEditorInput(Attachment attachment) {
        // SWT.error throws an SWTException with ERROR_IO when no file was extracted, so ImageData
        // is never built from null. new ImageData decodes the file right away, and unreadable data
        // also ends in an SWTException.
        this.attachment = attachment;
        String file = ImageTools.getImageFile(attachment);
        if (file == null) {
            SWT.error(SWT.ERROR_IO);
        }
        imageData = new ImageData(file);
    }

    /**
     * Returns the image, owned by this input; call on the UI thread.
     */
    public Image getImage() {
        // The isDisposed check also rebuilds an image that was freed elsewhere. Display.getCurrent
        // returns null when called off the UI thread.
        if (image == null || image.isDisposed()) {
            image = new Image(Display.getCurrent(), imageData);
        }
        return image;
    }

    /**
     * Returns the attachment.
     */
    public Object getData() {
        return attachment;
    }

    /**
     * Frees the image.
     */
    public void dispose() {
        if (image != null && !image.isDisposed()) {
            image.dispose();
        }
        // Clearing the field lets a later getImage build a fresh image.
        image = null;
    }

    @Override
    public boolean exists() {
        // With false, the workbench does not list this input in its editor history.
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return Activator.getDefault().getImageDescriptor("icons/obj16/attachment.gif");
    }

    @Override
    public String getName() {
        return attachment.getName();
    }

    @Override
    public IPersistableElement getPersistable() {
        // null means the editor is not restored in a later session.
        return null;
    }

    @Override
    public String getToolTipText() {
        return attachment.getName();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }

    /**
     * Inputs are equal if they hold the same attachment of the same database.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImageEditorInput)) {
            return false;
        }
        Attachment other = ((ImageEditorInput) obj).attachment;
        // The connection check keeps equal attachments from different databases apart. hashCode
        // uses only the attachment, which still gives equal inputs equal hashes.
        return attachment.equals(other)
                && Objects.equals(attachment.getDbConnection(), other.getDbConnection());
    }

    @Override
    public int hashCode() {
        return attachment.hashCode();
    }
}
