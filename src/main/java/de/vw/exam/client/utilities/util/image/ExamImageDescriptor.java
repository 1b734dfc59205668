/*
 * Immutable pair of a bundle id and a path inside that bundle, naming one image file. ImageHelper
 * reads both parts to find the file and uses the text form as its cache key.
 */
package de.vw.exam.client.utilities.util.image;

/**
 * Names an image file by the id of the plug-in (bundle) that holds it and its path inside that
 * plug-in, e.g. ("de.vw.exam.client.report.manager", "icons/obj16/group.gif"). The image itself is
 * loaded through {@link ImageHelper}.
 */
public class ExamImageDescriptor {

    private final String pluginId;
    private final String path;

    /**
     * @param pluginId symbolic name of the bundle holding the image
     * @param path path of the image file relative to the bundle root
     */
    public ExamImageDescriptor(final String pluginId, final String path) {
        this.pluginId = pluginId;
        this.path = path;
    }

    /**
     * @return symbolic name of the bundle holding the image
     */
    public String getPluginId() {
        return pluginId;
    }

    /**
     * @return path of the image file relative to the bundle root
     */
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        // The text built here is the key ImageHelper caches under, so two descriptors with equal
        // id and path share one descriptor and one registry image.
        return pluginId + "/" + path;
    }
}
