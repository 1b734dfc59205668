/*
 * Presents a metadata category as a tree node whose children are its sub-categories followed by
 * its items, and whose parent is its nearest owner. All of this is read inside a transaction
 * through SessionReader.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.manager.internal.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter for Metadata (category) nodes. Children are the sub-categories, then the items; the
 * parent is the parent category, else the owning test, measurement or report.
 */
public class MetadataWorkbenchAdapter implements IWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        return SessionReader.read((Metadata) o, m -> {
            // Sub-categories are copied first and items appended, so categories always list before
            // items. Both lazy collections are touched while the session is open.
            final List<Object> children = new ArrayList<Object>(m.getMetadatas());
            children.addAll(m.getMetadataitems());
            return children.toArray();
        }, new Object[0]);
    }

    @Override
    public ImageDescriptor getImageDescriptor(final Object object) {
        // All categories share one icon.
        return Activator.getDefault().getImageDescriptor("icons/obj16/hierarchical_layout.gif");
    }

    /**
     * The category; empty for the default category.
     */
    @Override
    public String getLabel(final Object o) {
        return ((Metadata) o).getCategory();
    }

    @Override
    public Object getParent(final Object o) {
        // A parent category wins over the test, then the measurement, then the report. Nested
        // categories therefore sit under their category rather than under the owning object.
        return SessionReader.parent((Metadata) o,
                m -> SessionReader.firstOf(m.getParent(), m.getTest(), m.getMeasurement(), m.getReport()));
    }
}
