/*
 * Labels the selection tree. Model entities take their text from the workbench adapter and their
 * image from the report-manager adapter's image key, looked up in the plugin's image registry.
 * Not-found nodes show their name with the position and an icon chosen by type, and the not-found
 * root gets a crossed-out report icon. Any other element gets empty text and no image.
 */
package de.vw.exam.client.report.manager.filter.view;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ReportViewTreeLabelProvider extends LabelProvider {

    @Override
    public String getText(final Object element) {

        if (element instanceof ReportModelEntity) {

            final IWorkbenchAdapter adapter = Platform.getAdapterManager().getAdapter(element,
                    IWorkbenchAdapter.class);
            if (adapter != null) {
                // With no adapter, the text falls through to an empty string.
                return adapter.getLabel(element);
            }
        } else if (element instanceof ReportViewTreeNode) {
            final ReportViewTreeNode node = (ReportViewTreeNode) element;
            // A test at position 2 shows "A (pos: 2)"; the root keeps the default position 1, so
            // it shows "Not contained filter entries (pos: 1)".
            return node.getName() + " (pos: " + node.getPosition() + ")";
        }
        return "";
    }

    @Override
    public Image getImage(final Object element) {

        if (element instanceof ReportModelEntity) {

            final IReportManagerAdapter adapter = Platform.getAdapterManager().getAdapter(
                    element, IReportManagerAdapter.class);
            if (adapter != null) {

                return Activator.getDefault().getImage(adapter.getImageKey(element));
            }
        } else if (element instanceof ReportViewTreeNode) {
            final ReportViewTreeNode node = (ReportViewTreeNode) element;
            // Only the not-found root has no parent.
            if (node.getParent() != null) {
                // type 1: test
                if (node.getType() == 1) {

                    return Activator.getDefault().getImage("icons/obj16/testcase.gif");
                } else {

                    // Any type other than 1 gets the group icon.
                    return Activator.getDefault().getImage("icons/obj16/group.gif");
                }
            } else {
                return Activator.getDefault().getImage("icons/obj16/dbReport_crossed.gif");

            }
        }

        return null;
    }
}
