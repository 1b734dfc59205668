/*
 * Wraps one report as the hidden input of a report explorer, giving it as the single child and
 * using the report's name as label.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.ReportRoot;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter for the ReportRoot (input of a report explorer): its only child is the report.
 */
public class ReportRootWorkbenchAdapter implements IWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        // The report is returned as the root holds it, without opening a transaction.
        return new Object[] { ((ReportRoot) o).getReport() };
    }

    public String getImageKey(final Object o) {
        return "icons/obj16/dbReport.gif";
    }

    @Override
    public ImageDescriptor getImageDescriptor(final Object object) {
        return Activator.getDefault().getImageDescriptor(getImageKey(object));
    }

    @Override
    public String getLabel(final Object o) {
        return ((ReportRoot) o).getReport().getName();
    }

    @Override
    public Object getParent(final Object o) {
        // Null marks the top of the tree.
        return null;
    }
}
