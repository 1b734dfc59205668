/*
 * Presents a model message as a leaf whose icon reflects its valuation and whose parent, read
 * through SessionReader, is its report.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter for Modelmessage leaves. The icon follows the valuation; the parent is the report.
 */
public class ModelmessageWorkbenchAdapter implements IWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        return new Object[0];
    }

    public String getImageKey(final Object o) {
        final Modelmessage message = (Modelmessage) o;
        // This check comes first because a switch on a null enum throws NullPointerException; a
        // message without a valuation gets the info icon.
        if (message.getValuation() == null) {
            return "icons/obj16/subtest_info.gif";
        }
        switch (message.getValuation()) {
            case PASS:
                return "icons/obj16/subtest_pass.gif";
            case OPEN:
                return "icons/obj16/subtest_open.gif";
            case FAIL:
                return "icons/obj16/subtest_fail.gif";
            case ERROR:
                return "icons/obj16/subtest_error.gif";
            // INFO and any value not listed share the info icon.
            default:
                return "icons/obj16/subtest_info.gif";
        }
    }

    @Override
    public ImageDescriptor getImageDescriptor(final Object object) {
        return Activator.getDefault().getImageDescriptor(getImageKey(object));
    }

    @Override
    public String getLabel(final Object o) {
        return ((Modelmessage) o).getName();
    }

    @Override
    public Object getParent(final Object o) {
        // The result is null when the message has no report or cannot be reloaded.
        return SessionReader.parent((Modelmessage) o, Modelmessage::getReport);
    }
}
