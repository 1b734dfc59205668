/*
 * Presents a measure view with its signal systems as children and, as parent, the measure data or
 * measurement it belongs to. Both are read through SessionReader.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter for Measureview nodes. Children are its signal systems (Y axes); the parent is the
 * measure data or measurement it shows.
 */
public class MeasureviewWorkbenchAdapter implements IWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        // Signal systems are read inside a transaction; if the view cannot be reloaded, the node
        // appears empty.
        return SessionReader.read((Measureview) o, m -> m.getSignalsystems().toArray(), new Object[0]);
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
        return ((Measureview) o).getName();
    }

    @Override
    public Object getParent(final Object o) {
        // Measure data is checked first; a view with neither owner yields null.
        return SessionReader.parent((Measureview) o, m -> SessionReader.firstOf(m.getMeasuredata(), m.getMeasurement()));
    }
}
