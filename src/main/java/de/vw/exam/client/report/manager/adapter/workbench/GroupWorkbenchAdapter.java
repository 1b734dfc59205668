/*
 * Presents a group in the workbench trees. Its ordered children are read within a transaction
 * through SessionReader, and getParent skips the hidden root group so that top-level groups hang
 * directly under their report.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter for Grp nodes. Children are the sub-groups and tests in their order; the parent is the
 * parent group, or the report where the parent is the report's root group (which is not shown).
 */
public class GroupWorkbenchAdapter implements IWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        // The ordered children are copied into an array while the transaction is open; if the
        // group cannot be reached, the node shows no children.
        return SessionReader.read((Grp) o, g -> g.getChildrenInOrder().toArray(), new Object[0]);
    }

    public String getImageKey(final Object o) {
        return "icons/obj16/group.gif";
    }

    @Override
    public ImageDescriptor getImageDescriptor(final Object object) {
        return Activator.getDefault().getImageDescriptor(getImageKey(object));
    }

    @Override
    public String getLabel(final Object o) {
        return ((Grp) o).getName();
    }

    @Override
    public Object getParent(final Object o) {
        return SessionReader.parent((Grp) o, g -> {
            final Grp parent = g.getParent();
            // For example, a group whose parent is a parentless group named "root" returns its
            // report, while a group two levels below gets its direct parent group. A group without
            // any parent also returns its report.
            if (parent == null || (parent.getParent() == null && "root".equals(parent.getName()))) {
                return g.getReport();
            }
            return parent;
        });
    }
}
