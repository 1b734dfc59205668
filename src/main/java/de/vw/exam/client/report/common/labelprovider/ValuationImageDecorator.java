/*
 * Builds report-tree icons that carry the element's valuation. The element's own icon comes from
 * its workbench adapter, a half-size valuation icon is laid over it at the bottom left, and the
 * result is looked up in, or created in, the shared JFace resource manager. Overlays are built
 * once per valuation when the class loads. getValuation picks the valuation by element type,
 * decorate combines the two descriptors, and getDecoratedImage turns the result into an image.
 */
package de.vw.exam.client.report.common.labelprovider;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.utilities.util.image.ExamImageDescriptor;
import de.vw.exam.client.utilities.util.image.ImageConstants;
import de.vw.exam.client.utilities.util.image.ImageDecorator;
import de.vw.exam.client.utilities.util.image.ImageHelper;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Gives the icon of an element (from its {@link IWorkbenchAdapter}) with its valuation as an
 * overlay in the bottom left corner: the valuation icon at half size. Subtests are left as they
 * are, their icon already shows the valuation. The images are shared and disposed with the
 * display; callers must not dispose them. Call on the UI thread.
 */
public final class ValuationImageDecorator {

    /**
     * Built once when the class loads; each descriptor makes its scaled image data only when an
     * image is created from it.
     */
    private static final Map<ValuationEnum, ImageDescriptor> OVERLAYS = new EnumMap<>(ValuationEnum.class);

    static {
        OVERLAYS.put(ValuationEnum.INFO, overlay(ImageConstants.IMG_DEC_SUBTEST_INFO));
        OVERLAYS.put(ValuationEnum.PASS, overlay(ImageConstants.IMG_DEC_SUBTEST_PASS));
        OVERLAYS.put(ValuationEnum.OPEN, overlay(ImageConstants.IMG_DEC_SUBTEST_OPEN));
        OVERLAYS.put(ValuationEnum.FAIL, overlay(ImageConstants.IMG_DEC_SUBTEST_FAIL));
        OVERLAYS.put(ValuationEnum.ERROR, overlay(ImageConstants.IMG_DEC_SUBTEST_ERROR));
    }

    /**
     * No instances; every member is static.
     */
    private ValuationImageDecorator() {
    }

    /**
     * @param element a report-model element
     * @return its icon decorated with its own valuation, null if it has no icon
     */
    public static Image getDecoratedImage(Object element) {
        return getDecoratedImage(element, getValuation(element));
    }

    /**
     * @param element a report-model element
     * @param valuation the valuation to show, null for none
     * @return the element's icon decorated with the given valuation, null if it has no icon
     */
    public static Image getDecoratedImage(Object element, ValuationEnum valuation) {
        // Elements without a workbench adapter, or whose adapter gives no descriptor, get no icon.
        IWorkbenchAdapter adapter = Adapters.adapt(element, IWorkbenchAdapter.class);
        ImageDescriptor base = adapter == null ? null : adapter.getImageDescriptor(element);
        if (base == null) {
            return null;
        }
        ImageDescriptor descriptor = decorate(base, element, valuation);
        ResourceManager resources = JFaceResources.getResources();
        Image image = resources.find(descriptor);
        // find returns an image already made for an equal descriptor, so repeated calls create
        // nothing new; otherwise create makes the image and registers it in the manager.
        return image != null ? image : resources.create(descriptor);
    }

    /**
     * @return the base icon with the valuation overlay; the base itself for subtests and without
     *         a valuation. Equal inputs give equal descriptors.
     */
    static ImageDescriptor decorate(ImageDescriptor base, Object element, ValuationEnum valuation) {
        // Subtest icons already show the valuation, so no overlay is added; a null valuation also
        // leaves the base icon as it is.
        if (valuation == null || element instanceof Subtest) {
            return base;
        }
        return ImageDecorator.decorateImage(base, OVERLAYS.get(valuation), IDecoration.BOTTOM_LEFT);
    }

    /**
     * @return the valuation of a report, group, test, subtest or model message, else null
     */
    static ValuationEnum getValuation(Object element) {
        // Elements of any other type get no valuation, and so no overlay.
        if (element instanceof Report) {
            return ((Report) element).getValuation();
        } else if (element instanceof Grp) {
            return ((Grp) element).getValuation();
        } else if (element instanceof Test) {
            return ((Test) element).getValuation();
        } else if (element instanceof Subtest) {
            return ((Subtest) element).getValuation();
        } else if (element instanceof Modelmessage) {
            return ((Modelmessage) element).getValuation();
        }
        return null;
    }

    private static ImageDescriptor overlay(ExamImageDescriptor valuationIcon) {
        ImageDescriptor icon = ImageHelper.getImageDescriptor(valuationIcon);
        // Scales for each zoom the display asks for; for example, 16x16 image data becomes 8x8.
        return ImageDescriptor.createFromImageDataProvider(zoom -> {
            ImageData data = icon.getImageData(zoom);
            // Returns null when the icon has no data for this zoom. The halving never goes below
            // one pixel, so a 1x1 icon stays 1x1.
            return data == null ? null : data.scaledTo(Math.max(1, data.width / 2), Math.max(1, data.height / 2));
        });
    }
}
