/*
 * Shows an error as a leaf with a fixed icon, labelled with its name; its tree parent is read
 * through SessionReader inside a transaction.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Error;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter for Error leaves. The parent is the test the error occurred in, else the report.
 */
public class ErrorWorkbenchAdapter implements IWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        // Errors never have children.
        return new Object[0];
    }

    public String getImageKey(final Object o) {
        return "icons/view16/error_log_view.gif";
    }

    @Override
    public ImageDescriptor getImageDescriptor(final Object object) {
        return Activator.getDefault().getImageDescriptor(getImageKey(object));
    }

    @Override
    public String getLabel(final Object o) {
        return ((Error) o).getName();
    }

    @Override
    public Object getParent(final Object o) {
        // The test is preferred over the report. The result is null when neither is set or the
        // error cannot be reloaded.
        return SessionReader.parent((Error) o, e -> SessionReader.firstOf(e.getTest(), e.getReport()));
    }
}
