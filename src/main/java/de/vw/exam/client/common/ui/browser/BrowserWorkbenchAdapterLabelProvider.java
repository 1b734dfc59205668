/*
 * Delegates every label query of a viewer column to one WorkbenchLabelProvider, which reads the
 * element's workbench adapter; this class only gives it the column-provider shape.
 */
package de.vw.exam.client.common.ui.browser;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Column label provider that shows an element the way its
 * {@link org.eclipse.ui.model.IWorkbenchAdapter} describes it: label, image and, where the adapter
 * gives them, font and colours.
 */
public class BrowserWorkbenchAdapterLabelProvider extends ColumnLabelProvider {

    /**
     * One per column provider; it keeps the images it creates for elements, so it has to be
     * disposed together with this provider.
     */
    private final WorkbenchLabelProvider workbenchLabels = new WorkbenchLabelProvider();

    @Override
    public String getText(Object element) {
        return workbenchLabels.getText(element);
    }

    @Override
    public Image getImage(Object element) {
        return workbenchLabels.getImage(element);
    }

    @Override
    public Font getFont(Object element) {
        return workbenchLabels.getFont(element);
    }

    @Override
    public Color getForeground(Object element) {
        return workbenchLabels.getForeground(element);
    }

    @Override
    public Color getBackground(Object element) {
        return workbenchLabels.getBackground(element);
    }

    @Override
    public void dispose() {
        // Releases the wrapped provider's images before the column provider's own cleanup.
        workbenchLabels.dispose();
        super.dispose();
    }
}
