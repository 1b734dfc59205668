/*
 * Shows a metadata item as a leaf with a fixed icon and its label; its category, read through
 * SessionReader, is its tree parent.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter for Metadataitem leaves, labelled with the item's label. The parent is its category.
 */
public class MetadataitemWorkbenchAdapter implements IWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        // Items never have children.
        return new Object[0];
    }

    @Override
    public ImageDescriptor getImageDescriptor(final Object object) {
        return Activator.getDefault().getImageDescriptor("icons/obj16/metadata.gif");
    }

    @Override
    public String getLabel(final Object o) {
        return ((Metadataitem) o).getLabel();
    }

    @Override
    public Object getParent(final Object o) {
        // Only the owning category is consulted; the result is null if the item has none or cannot
        // be reloaded.
        return SessionReader.parent((Metadataitem) o, Metadataitem::getMetadata);
    }
}
