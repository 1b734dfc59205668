/*
 * Wraps one measure view as the invisible input of a tree, giving it as the single child and using
 * its name as label. Being the top input, it has no parent.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.MeasureviewRoot;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter for the MeasureviewRoot (input of the signal explorer): its only child is the measure view.
 */
public class MeasureviewRootWorkbenchAdapter implements IWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        // Unlike most adapters here, no transaction is opened; the measure view is returned as the
        // root holds it.
        return new Object[] { ((MeasureviewRoot) o).getMeasureview() };
    }

    public String getImageKey(final Object o) {
        return "icons/obj16/measureview.gif";
    }

    @Override
    public ImageDescriptor getImageDescriptor(final Object object) {
        return Activator.getDefault().getImageDescriptor(getImageKey(object));
    }

    @Override
    public String getLabel(final Object o) {
        // The label requires the root to hold a measure view.
        return ((MeasureviewRoot) o).getMeasureview().getName();
    }

    @Override
    public Object getParent(final Object o) {
        // Null marks the top of the tree.
        return null;
    }
}
