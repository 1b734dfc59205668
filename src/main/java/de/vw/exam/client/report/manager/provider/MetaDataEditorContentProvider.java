/*
 * Builds the same metadata tree shape as the reloading content provider, but reads children on the
 * session already attached to each entity instead of loading a new copy. The editor input supplies
 * the root metadata. A Metadata node yields its items and then its sub-groups, and Report, Test
 * and Measurement nodes yield their Metadata groups. Each read of a node's children is wrapped in
 * a begin and commit on that entity's own session.
 */
package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.utilities.hibernate.IEntity;
import de.vw.exam.shared.common.constants.Empty;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class MetaDataEditorContentProvider implements ITreeContentProvider {

    public Object[] getElements(final Object inputElement) {
        return getChildren(inputElement);
    }

    public void dispose() {
    }

    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }

    public Object[] getChildren(final Object parentElement) {

        //Input
        Object[] ret = Empty.NO_OBJECT;
        if (parentElement instanceof IReportManagerEditorInput) {
            // The editor input's metadata is returned directly, and no transaction is started for
            // it.
            return ((IReportManagerEditorInput) parentElement).getMetaData();
        }

        // Kinder in der Session der Entitaet lesen
        IEntity parentEntity = (IEntity) parentElement;
        // Unlike a reload, this reads the collections of the very objects the caller holds.
        parentEntity.getDbSession().beginTransaction();

        if (parentElement instanceof Metadata) {
            Metadata metadata = (Metadata) parentElement;
            Collection<Object> children = new ArrayList<Object>();
            // Items come before sub-groups, so they are listed first.
            children.addAll(metadata.getMetadataitems());
            children.addAll(metadata.getMetadatas());
            ret = children.toArray();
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
        parentEntity.getDbSession().commitTransaction();
        return ret;
    }

    public Object getParent(final Object element) {
        return null;
    }

    /**
     * Answers by type alone; a Metadata group with no items or sub-groups is still shown as
     * expandable.
     */
    public boolean hasChildren(final Object element) {

        if (element instanceof IReportManagerEditorInput) {
            return true;
        }

        if (element instanceof Metadata) {
            return true;
        }
        else if (element instanceof Report) {
            return true;
        }
        else if (element instanceof Test) {
            return true;
        }
        else {
            return false;
        }
    }
}
