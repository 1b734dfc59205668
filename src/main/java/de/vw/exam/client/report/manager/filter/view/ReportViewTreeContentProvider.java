/*
 * Supplies the tree structure for the selection viewer over three kinds of element: the
 * ReportViewRoot input, report model entities and not-found tree nodes. The root expands to the
 * report, if set, and to the not-found root, only when that has children. Model entities expand
 * through their workbench adapter, keeping only tests and groups. getParent returns the report for
 * a group directly below the top group, so the top group itself is skipped on the way up.
 */
package de.vw.exam.client.report.manager.filter.view;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ReportViewTreeContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getChildren(final Object parentElement) {

        if (parentElement instanceof ReportViewRoot) {
            // virtual root element contains valid root element and the virtual
            // not contains node
            final ReportViewRoot root = (ReportViewRoot) parentElement;
            final List<Object> children = new ArrayList<Object>();
            // With no report, only the not-found node can appear.
            if (root.getReport() != null) {

                children.add(root.getReport());
            }

            // An empty not-found tree is hidden entirely.
            if (root.getNotFoundTree().getRoot().getChildren().length > 0) {
                children.add(root.getNotFoundTree().getRoot());
            }
            return children.toArray(new Object[0]);
        } else if (parentElement instanceof ReportModelEntity) {
            final IWorkbenchAdapter adapter = Platform.getAdapterManager().getAdapter(
                    parentElement, IWorkbenchAdapter.class);

            // Without an adapter the element falls through to an empty array.
            if (adapter != null) {

                final List<Object> result = new ArrayList<Object>();
                for (final Object o : adapter.getChildren(parentElement)) {
                    if ((o instanceof Test) || (o instanceof Grp)) {
                        result.add(o);
                    }
                }
                return result.toArray();
            }
        } else if (parentElement instanceof ReportViewTreeNode) {
            final ReportViewTreeNode node = (ReportViewTreeNode) parentElement;
            // The order follows the node's HashMap, not the order in which entries were added.
            return node.getChildren();
        }
        return new Object[0];
    }

    @Override
    public Object getParent(final Object element) {

        if (element instanceof ReportViewTreeNode) {
            // The not-found root has no parent, so null is returned for it.
            final ReportViewTreeNode node = ((ReportViewTreeNode) element).getParent();
            return node;
        } else if (element instanceof Test) {
            return ((Test) element).getGrp();
        } else if (element instanceof Grp) {
            // Expects a group that has a parent.
            final Grp parent = ((Grp) element).getParent();
            if (parent.getParent() == null) {
                return parent.getReport();
            }
            return parent;
        }
        return null;
    }

    @Override
    public boolean hasChildren(final Object element) {
        // Reports and groups answer true without asking their adapter, so an expanded element may
        // turn out to have no children.
        if ((element instanceof Report) || (element instanceof Grp)) {
            return true;
        } else if (element instanceof ReportViewRoot) {

            final ReportViewRoot root = (ReportViewRoot) element;
            if ((root.getNotFoundTree().getRoot().getChildren().length > 0) || (root.getReport() != null)) {

                return true;
            }
            return false;
        } else if (element instanceof ReportViewTreeNode) {
            final ReportViewTreeNode node = (ReportViewTreeNode) element;
            if (node.getChildren().length > 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }

    @Override
    public Object[] getElements(final Object inputElement) {
        // The input is a ReportViewRoot, so the top level shows the report and the not-found root.
        return getChildren(inputElement);
    }

}
