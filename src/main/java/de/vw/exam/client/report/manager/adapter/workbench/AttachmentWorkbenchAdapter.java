/*
 * Shows an attachment in the workbench trees as a leaf with a fixed icon and its name as label.
 * Its tree parent is read inside a database transaction through SessionReader.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter for Attachment leaves. The parent is the owning subtest, test or report.
 */
public class AttachmentWorkbenchAdapter implements IWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        // Attachments never have children.
        return new Object[0];
    }

    public String getImageKey(final Object o) {
        return "icons/obj16/attachment.gif";
    }

    @Override
    public ImageDescriptor getImageDescriptor(final Object object) {
        return Activator.getDefault().getImageDescriptor(getImageKey(object));
    }

    @Override
    public String getLabel(final Object o) {
        return ((Attachment) o).getName();
    }

    @Override
    public Object getParent(final Object o) {
        // A subtest wins over a test, and a test over the report, so an attachment is placed under
        // its most specific owner. The result is null if no owner is set or the attachment cannot
        // be reloaded.
        return SessionReader.parent((Attachment) o,
                a -> SessionReader.firstOf(a.getSubtest(), a.getTest(), a.getReport()));
    }
}
