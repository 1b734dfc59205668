/*
 * Turns ExamImageDescriptors into JFace descriptors and SWT images through two caches keyed by the
 * descriptor's text form. getImageDescriptor resolves a file once through find and keeps the
 * result, including the missing-image placeholder. find tries the bundle first, then the class
 * path, then the working directory. getImage and getIcon share one lazily created ImageRegistry
 * bound to a display; it creates each image once and disposes it with that display.
 */
package de.vw.exam.client.utilities.util.image;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * Loads and caches images named by {@link ExamImageDescriptor}s. Inside OSGi the file is taken
 * from the named bundle; on a plain classpath from the class path or, relative to the working
 * directory, from the file system. A file that is not found gives the missing image.
 */
public final class ImageHelper {

    /**
     * Resolved descriptors, including the missing-image descriptor, stay here for the life of the
     * class, so a file that was not found is never looked up again. A concurrent map is used
     * because descriptors may be requested off the UI thread.
     */
    private static final Map<String, ImageDescriptor> DESCRIPTORS = new ConcurrentHashMap<>();
    /**
     * Set once by registry() and then kept; it is only read or written inside that synchronized
     * method.
     */
    private static ImageRegistry registry;

    private ImageHelper() {
    }

    /**
     * May be called from any thread.
     * @param image names the image file
     * @return the image descriptor, the missing image descriptor if the file is not found
     */
    public static ImageDescriptor getImageDescriptor(final ExamImageDescriptor image) {
        // computeIfAbsent runs find at most once per key, even when several threads ask for the
        // same image at once.
        return DESCRIPTORS.computeIfAbsent(image.toString(), key -> find(image));
    }

    /**
     * Returns the shared image; it is disposed with the display and must not be disposed by the
     * caller. Call on the UI thread.
     * @param image names the image file
     * @return the image, the missing image if the file is not found
     */
    public static Image getImage(final ExamImageDescriptor image) {
        final String key = image.toString();
        final ImageRegistry reg = registry();
        // The descriptor is registered only on the first call, so later calls return the same
        // image instance that the registry created on its first get.
        if (reg.getDescriptor(key) == null) {
            reg.put(key, getImageDescriptor(image));
        }
        return reg.get(key);
    }

    /**
     * Returns the icon the operating system shows for files with the given extension. The image
     * is shared and must not be disposed by the caller.
     * @param extension the extension with its dot, e.g. ".png"
     * @return the icon, or null if the system has none
     */
    public static Image getIcon(final String extension) {
        // Extensions differing only in case, such as ".PNG" and ".png", share one registry entry.
        final String key = "program-icon" + extension.toLowerCase();
        final ImageRegistry reg = registry();
        Image icon = reg.get(key);
        if (icon == null) {
            final Program program = Program.findProgram(extension);
            final ImageData data = program == null ? null : program.getImageData();
            // When there is no associated program or no icon data, nothing is cached, so the
            // system is asked again on the next call.
            if (data == null) {
                return null;
            }
            // The provider supplies data only at 100 % zoom and returns null at other zooms,
            // leaving SWT to scale the 100 % data.
            reg.put(key, ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? data : null));
            icon = reg.get(key);
        }
        return icon;
    }

    private static synchronized ImageRegistry registry() {
        if (registry == null) {
            // Prefers the display of the calling UI thread. Other threads fall back to the default
            // display, which SWT creates if none exists yet.
            final Display display = Display.getCurrent();
            registry = new ImageRegistry(display != null ? display : Display.getDefault());
        }
        return registry;
    }

    private static ImageDescriptor find(final ExamImageDescriptor image) {
        try {
            final Optional<ImageDescriptor> fromBundle =
                    ResourceLocator.imageDescriptorFromBundle(image.getPluginId(), image.getPath());
            if (fromBundle.isPresent()) {
                return fromBundle.get();
            }
        } catch (final RuntimeException | LinkageError e) {
            // Not running in OSGi.
        }
        // The class path wins over the file system. The file path is relative to the working
        // directory the JVM was started in.
        URL url = ImageHelper.class.getClassLoader().getResource(image.getPath());
        final File file = new File(image.getPath());
        if (url == null && file.isFile()) {
            try {
                url = file.toURI().toURL();
            } catch (final MalformedURLException e) {
                url = null;
            }
        }
        return url != null ? ImageDescriptor.createFromURL(url) : ImageDescriptor.getMissingImageDescriptor();
    }
}
