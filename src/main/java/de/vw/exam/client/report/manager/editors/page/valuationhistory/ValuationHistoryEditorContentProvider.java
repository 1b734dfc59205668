/*
 * Builds a two-level tree from a ValuationHistoryModel. The model's children form the top level,
 * and only ValuationHistoryGroup elements have children of their own, namely their history
 * entries.
 */
package de.vw.exam.client.report.manager.editors.page.valuationhistory;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the valuation history page: the top-level elements of the input
 * {@link ValuationHistoryModel} (history entries, or one {@link ValuationHistoryGroup} per test),
 * and the entries of each group below it.
 */
public class ValuationHistoryEditorContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(final Object inputElement) {
        if (inputElement instanceof ValuationHistoryModel) {
            return ((ValuationHistoryModel) inputElement).getChildren();
        }
        return new Object[0];
    }

    @Override
    public Object[] getChildren(final Object parentElement) {
        if (parentElement instanceof ValuationHistoryGroup) {
            return ((ValuationHistoryGroup) parentElement).getValuationHistory();
        }
        // Any element that is not a group, such as a single history entry, has no children.
        return new Object[0];
    }

    @Override
    public Object getParent(final Object element) {
        // No parent is ever reported, so the viewer cannot work out an element's path on its own,
        // for example when revealing an entry inside a group.
        return null;
    }

    @Override
    public boolean hasChildren(final Object element) {
        // Uses the item count instead of building the array, and a group with zero items shows no
        // expand arrow.
        return element instanceof ValuationHistoryGroup && ((ValuationHistoryGroup) element).getItemCount() > 0;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }
}
