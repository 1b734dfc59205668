package de.vw.exam.client.report.manager.imagepreview.preferences;

/**
 * Constants used from the image preferences.
 * 
 */
public class PreferenceConstants {

    /**
     * Key for the image preference.
     */
    public static final String IMAGE_QUICK_PREVIEW = "ImageQuickPreview";

    /**
     * Key for the image preference.
     */
    public static final String IMAGE_OPEN_IN_EXTERNAL_EDITOR = "ImageOpenInExternalEditor";

    /**
     * Key for the image preference.
     */
    public static final String IMAGE_GALLERY_ITEM_WIDTH = "ImageGalleryItemWidth";

    /**
     * Key for the image preference.
     */
    public static final String IMAGE_GALLERY_ITEM_HEIGHT = "ImageGalleryItemHeight";

    /**
     * The private default constructor, because this class should not be
     * instantiated.
     */
    private PreferenceConstants() {
        // hide constructor
    }

}
