/*
 * Supplies a JFace tree viewer with a metadata hierarchy, where editor inputs, reports and tests
 * yield their top-level metadata and each metadata yields its sub-metadata followed by its items.
 * getElements delegates to getChildren, which dispatches on the runtime type and returns an empty
 * array for anything else. For editor inputs, reports and tests the whole metadata subtree is
 * walked recursively inside one database transaction. During that walk a metadata is marked gray
 * when any child is gray or has a different export flag. getParent walks back through the parent
 * metadata, the owning report, or an item's metadata.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.shared.common.constants.Empty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * This content provider provides the metadata tree to the metadata tree viewer
 * by returning the root elements which are actually report metadata.
 */
public class ReportMetadataContentProvider implements ITreeContentProvider {

    /**
     * The viewer input is expanded through the same type dispatch as any other node, so an editor
     * input shows its metadata as the roots.
     */
    public Object[] getElements(final Object inputElement) {
        return getChildren(inputElement);
    }

    public void dispose() {
    }

    public void inputChanged(final Viewer viewer, final Object oldInput,
            final Object newInput) {
        // nothing
    }

    /**
     * Types are tested in a fixed order; leaves such as Metadataitem, null and unknown objects all
     * fall through to the shared empty array.
     */
    public Object[] getChildren(final Object parentElement) {
        if ( parentElement instanceof IReportManagerEditorInput ) {
            return getEditorInputChildren((IReportManagerEditorInput) parentElement);
        } else if ( parentElement instanceof Report ) {
            return getReportChildren((Report) parentElement);
        } else if ( parentElement instanceof Test ) {
            return getTestChildren((Test) parentElement);
        } else if ( parentElement instanceof Metadata ) {
            return getMetadataChildren((Metadata) parentElement);
        }
        return Empty.NO_OBJECT;

    }

    private static Object[] getEditorInputChildren(
            final IReportManagerEditorInput parentElement) {
        // The early return for an empty array is needed before ret[0] is touched, because the
        // first element's session is used for the transaction around the whole walk.
        Metadata[] ret = parentElement.getMetaData();

        if ( ret.length == 0 ) {
            return Empty.NO_OBJECT;
        }
        // Do all lazy loading within one transaction instead of one
        // per leaf.

        ret[0].getDbSession().beginTransaction();
        List<Metadata> content = loadRecursive(ret);
        ret[0].getDbSession().commitTransaction();
        return content.toArray();
    }

    /**
     * Only one level is loaded here, with no gray computation, and sub-metadata always come before
     * items in the result.
     */
    private static Object[] getMetadataChildren(final Metadata metadata) {
        // Do all lazy loading within one transaction instead of one
        // per leaf.

        metadata.getDbSession().beginTransaction();
        Collection<Object> children = new ArrayList<Object>();
        children.addAll(metadata.getMetadatas());
        children.addAll(metadata.getMetadataitems());
        metadata.getDbSession().commitTransaction();
        return children.toArray();
    }

    private static Object[] getTestChildren(final Test test) {
        // Do all lazy loading within one transaction instead of one
        // per leaf.
        test.getDbSession().beginTransaction();
        // The typed empty array makes toArray return a Metadata[] for loadRecursive.
        List<Metadata> content = loadRecursive(test.getMetadatas()
                .toArray(IReportManagerEditorInput.NO_METADATA));
        test.getDbSession().commitTransaction();
        return content.toArray();
    }

    private static Object[] getReportChildren(final Report report) {
        // Do all lazy loading within one transaction instead of one
        // per leaf.
        report.getDbSession().beginTransaction();
        List<Metadata> content = loadRecursive(report
                .getMetadatas().toArray(IReportManagerEditorInput.NO_METADATA));
        report.getDbSession().commitTransaction();
        return content.toArray();
    }

    /**
     * Keeps the input order, and each entry is the same object returned after its subtree has been
     * processed.
     */
    private static List<Metadata> loadRecursive(final Metadata[] ret) {
        List<Metadata> content = new ArrayList<Metadata>();
        for ( Metadata metadata : ret ) {
            content.add(loadRecursive(metadata));
        }
        return content;
    }

    /**
     * Works post-order: children are processed first, so their gray flag is final before the
     * parent checks them. For example, if a grandchild is gray, the child becomes gray and then
     * the parent does too. A parent with export true and a child with export false becomes gray as
     * well. The flag is only ever set here, never cleared, and the loop stops at the first match.
     */
    private static Metadata loadRecursive(final Metadata metadata) {
        Set<Metadata> childrenElmts = new HashSet<Metadata>();
        for ( Metadata child : metadata.getMetadatas() ) {
            childrenElmts.add(loadRecursive(child));
        }
        // mark as gray if any child is gray or differs in its export flag
        for ( Metadata childElmt : metadata.getMetadatas() ) {
            if ( childElmt.isGray()
                    || metadata.getExport() != childElmt.getExport() ) {
                metadata.setGray(true);
                break;
            }
        }
        return metadata;
    }

    /**
     * A parent metadata takes precedence over the report; a metadata with neither, or any other
     * type, yields null, and an item yields its owning metadata.
     */
    public Object getParent(final Object element) {
        if ( element instanceof Metadata ) {
            Metadata metadata = (Metadata) element;
            if ( metadata.getParent() != null ) {
                return metadata.getParent();
            }
            if ( metadata.getReport() != null ) {
                return metadata.getReport();
            }
        }
        if ( element instanceof Metadataitem ) {
            return ((Metadataitem) element).getMetadata();
        }
        return null;
    }

    /**
     * Reports true for every expandable type without checking for actual children, so such nodes
     * show an expand control even when they turn out to be empty.
     */
    public boolean hasChildren(final Object element) {
        if ( element instanceof IReportManagerEditorInput ) {
            return true;
        }
        if ( element instanceof Metadata ) {
            return true;
        }
        if ( element instanceof Report ) {
            return true;
        }
        if ( element instanceof Test ) {
            return true;
        }
        return false;
    }
}
