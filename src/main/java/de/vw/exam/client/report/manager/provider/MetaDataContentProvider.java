/*
 * Feeds a metadata tree viewer. The editor input returns its top-level metadata directly. Every
 * other node is reloaded in a fresh database session before its children are read. A Metadata
 * node's children are its items followed by its nested Metadata groups, and Report, Test and
 * Measurement nodes contribute their Metadata groups. Each getChildren call opens its own session
 * and transaction, so the collections are read while that session is active. No parent links are
 * kept, so getParent always returns null.
 */
package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IEntity;
import de.vw.exam.shared.common.constants.Empty;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class MetaDataContentProvider implements ITreeContentProvider {

    /**
     * Top-level elements use the same lookup as children, so the viewer input is expected to be
     * the editor input or one of the entity types below.
     */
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
            // The input's metadata is returned without opening a session.
            return ((IReportManagerEditorInput) parentElement).getMetaData();
        }

        // Entitaet in einer eigenen Session neu laden
        IEntity parentEntity = (IEntity) parentElement;
        // Precondition: every element other than the editor input is an IEntity, otherwise the
        // cast above throws before any type check runs.
        DbSession session = parentEntity.getDbConnection().createSession();
        session.setAutoFlushAtCommit(false);
        session.beginTransaction();

        try {
            if (parentElement instanceof Metadata) {
                Metadata metadata = (Metadata) parentElement;
                metadata = metadata.reload(session);
                // A null result from reload leaves ret as the empty array, so the node is shown
                // without children; the same holds in the branches below.
                if (metadata != null) {
                    Collection<Object> children = new ArrayList<Object>();
                    // Items are added before sub-groups, so they appear first under the group.
                    children.addAll(metadata.getMetadataitems());
                    children.addAll(metadata.getMetadatas());
                    ret = children.toArray();
                }
            }
            else if (parentElement instanceof Report) {
                Report report = (Report) parentElement;
                report = report.reload(session);
                if (report != null) {
                    ret = report.getMetadatas().toArray();
                }
            }
            else if (parentElement instanceof Test) {
                Test test = (Test) parentElement;
                test = test.reload(session);
                if (test != null) {
                    ret = test.getMetadatas().toArray();
                }
            }
            else if (parentElement instanceof Measurement) {
                Measurement measurement = (Measurement) parentElement;
                measurement = measurement.reload(session);
                if (measurement != null) {
                    ret = measurement.getMetadatas().toArray();
                }
            }
        }
        finally {
            // Commits in finally, so the transaction is closed even when reading a collection
            // throws; the exception still reaches the viewer.
            session.commitTransaction();
        }

        return ret;
    }

    public Object getParent(final Object element) {
        return null;
    }

    /**
     * Answers by type alone, without touching the database, so a node shown as expandable may turn
     * out to have no children when getChildren runs.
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
        else if (element instanceof Measurement) {
            return true;
        }
        else {
            return false;
        }
    }
}
