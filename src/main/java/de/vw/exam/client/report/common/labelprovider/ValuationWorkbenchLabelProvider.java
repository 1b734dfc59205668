/*
 * Every icon the base WorkbenchLabelProvider builds passes through the decorateImage hook before
 * it is shown, so this one override adds the valuation to all icons.
 */
package de.vw.exam.client.report.common.labelprovider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Workbench label provider for report-model elements: text and icon come from the elements'
 * workbench adapters, and the icon carries the element's valuation as
 * {@link ValuationImageDecorator} draws it.
 */
public class ValuationWorkbenchLabelProvider extends WorkbenchLabelProvider {

    @Override
    protected ImageDescriptor decorateImage(ImageDescriptor input, Object element) {
        // An element whose adapter gives no icon stays without one, so the decorator is never
        // called with a null base image.
        if (input == null) {
            return null;
        }
        return ValuationImageDecorator.decorate(input, element, ValuationImageDecorator.getValuation(element));
    }
}
