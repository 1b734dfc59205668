/*
 * Labels the nodes of the metadata selection tree. Reports, tests and measurements show their name
 * and a type icon, and collection reports get a separate icon. Metadata groups and all other
 * elements get the hierarchy icon. Both methods are final, so subclasses cannot change these
 * labels.
 */
package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * LabelProvider fuer MetaDatas.
 */
public class MetaDataSelectLabelProvider extends LabelProvider {

    /**
     * {@inheritDoc}
     */
    @Override
    public final Image getImage(final Object element) {
        String imageKey = null;
        if (element instanceof Report) {
            // A collection report and a single report get different icons, but getText shows the
            // name for both.
            if (((Report) element).isCollection()) {
                imageKey = "icons/obj16/report_collection.gif";
            }
            else {
                imageKey = "icons/obj16/dbReport.gif";
            }
        }
        else if (element instanceof Test) {
            imageKey = "icons/obj16/testcase.gif";
        }
        else if (element instanceof Measurement) {
            imageKey = "icons/obj16/measurement.gif";
        }
        else {
            // Every other element, metadata groups included, gets the hierarchy icon.
            imageKey = "icons/obj16/hierarchical_layout.gif";
        }

        // The icon is looked up by its plugin-relative path through the activator.
        return Activator.getDefault().getImage(imageKey);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getText(final Object element) {
        if (element instanceof Report) {
            return ((Report) element).getName();
        }
        else if (element instanceof Test) {
            return ((Test) element).getName();
        }
        else if (element instanceof Measurement) {
            return ((Measurement) element).getName();
        }
        else if (element instanceof Metadata) {
            // A group with a missing or empty category is shown as "(default)".
            if (((Metadata) element).getCategory() == null || ((Metadata) element).getCategory().equals("")) {
                return "(default)";
            }
            else {
                // A non-empty category is shown exactly as stored.
                return ((Metadata) element).getCategory();
            }
        }
        else {
            // Element types not handled above get an empty label rather than their toString()
            // text.
            return "";
        }
    }

}
