/*
 * Supplies the report projects of the workspace as the children of the hidden root of the report
 * project trees.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.project.ReportProjectRoot;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter for the ReportProjectRoot (input of the report project trees): its children are the
 * report projects of the workspace. The root itself is never shown, so it has no label or icon.
 */
public class ReportProjectRootWorkbenchAdapter implements IWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        // The array is returned as the root supplies it, without opening a transaction.
        return ((ReportProjectRoot) o).getProjects();
    }

    @Override
    public ImageDescriptor getImageDescriptor(final Object object) {
        return null;
    }

    @Override
    public String getLabel(final Object o) {
        return "";
    }

    @Override
    public Object getParent(final Object o) {
        return null;
    }
}
