/*
 * Builds a selection tree of metadata groups. The editor input contributes its single data object
 * as the root. From there each Report, Test, Measurement or Metadata node lists only its Metadata
 * groups and never the individual items. No database session is opened, so the collections are
 * read as the objects hold them. getParent walks back up through a group's own links, so a group
 * can be traced to its parent group, test or report.
 */
package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class MetaDataEditorSelectContentProvider implements ITreeContentProvider {

    public Object[] getElements(final Object inputElement) {
        return getChildren(inputElement);
    }

    public void dispose() {
    }

    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }

    public Object[] getChildren(final Object parentElement) {

        //Input
        Object[] ret = new Object[0];
        if (parentElement instanceof IReportManagerEditorInput) {
            // The root is the edited object itself in a one-element array, whereas the other
            // metadata content providers start from the input's metadata list.
            return new Object[] { ((IReportManagerEditorInput) parentElement).getData() };
        }

        if (parentElement instanceof Metadata) {
            Metadata metadata = (Metadata) parentElement;
            // Only sub-groups are listed, so items stay out of this tree and every node below the
            // root entity is a group.
            ret = metadata.getMetadatas().toArray();
        }
        else if (parentElement instanceof Report) {
            Report report = (Report) parentElement;
            ret = report.getMetadatas().toArray();
        }
        else if (parentElement instanceof Test) {
            Test test = (Test) parentElement;
            ret = test.getMetadatas().toArray();
        }
        else if (parentElement instanceof Measurement) {
            Measurement mm = (Measurement) parentElement;
            ret = mm.getMetadatas().toArray();

        }
        return ret;
    }

    public Object getParent(final Object element) {
        // Parents are checked in this order: the enclosing group, then the owning test, then the
        // report. For example, a top-level group that has both a test and a report set returns the
        // test.
        if (element instanceof Metadata) {
            Metadata m = (Metadata) element;
            if (m.getParent() != null) {
                return m.getParent();
            }
            else if (m.getTest() != null) {
                return m.getTest();
            }
            else if (m.getReport() != null) {
                return m.getReport();
            }
        }
        // A group with none of the three links set, and any element that is not a Metadata,
        // including reports, tests and measurements, has no parent here.
        return null;
    }

    /**
     * Answers by type alone; a group without sub-groups is still shown as expandable.
     */
    public boolean hasChildren(final Object element) {

        if (element instanceof IReportManagerEditorInput) {
            return true;
        }

        if (element instanceof Report) {
            return true;
        }
        else if (element instanceof Test) {
            return true;
        }
        else if (element instanceof Measurement) {
            return true;
        }
        else if (element instanceof Metadata) {
            return true;
        }
        else {
            return false;
        }
    }
}
