/*
 * Presents measure data with its measure views as children and its test or report as parent. Both
 * are read through SessionReader, so the lazy data loads inside a transaction.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter for Measuredata nodes. Children are its measure views; the parent is the test, else the report.
 */
public class MeasuredataWorkbenchAdapter implements IWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        // The measure views are copied into an array while the session is open; an unreachable
        // entity yields no children.
        return SessionReader.read((Measuredata) o, m -> m.getMeasureviews().toArray(), new Object[0]);
    }

    public String getImageKey(final Object o) {
        return "icons/obj16/measuredata.gif";
    }

    @Override
    public ImageDescriptor getImageDescriptor(final Object object) {
        return Activator.getDefault().getImageDescriptor(getImageKey(object));
    }

    @Override
    public String getLabel(final Object o) {
        return ((Measuredata) o).getName();
    }

    @Override
    public Object getParent(final Object o) {
        // The test takes precedence; the report is used only when no test is set, otherwise the
        // result is null.
        return SessionReader.parent((Measuredata) o, m -> SessionReader.firstOf(m.getTest(), m.getReport()));
    }
}
