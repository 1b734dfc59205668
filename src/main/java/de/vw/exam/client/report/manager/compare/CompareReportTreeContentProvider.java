/*
 * Supplies tree content for a report comparison viewer. A List input becomes the top-level items,
 * and each ReportDifferenceItem expands into new items that pair its left and right children by
 * position. No parent links or viewer state are kept, so dispose and inputChanged do nothing.
 */
package de.vw.exam.client.report.manager.compare;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class CompareReportTreeContentProvider implements ITreeContentProvider {

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
	
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof List<?>) {
			return ((List<?>)parentElement).toArray(new Object[0]);
		} else if (parentElement instanceof ReportDifferenceItem) {
			ReportDifferenceItem item = (ReportDifferenceItem)parentElement;
			// Pair left and right children by index; the shorter side is padded with null
			int leftSize = item.getLeftChildren().size(); 
			int rightSize = item.getRightChildren().size(); 
			// Example: with 3 left children and 1 right child, max is 3 and the rows pair (L0,R0),
			// (L1,null) and (L2,null).
			int max = Math.max(leftSize, rightSize);
			Object[] rval = new Object[max];
			for (int i = 0; i < max; i++) {
				Object l = null;
				if (i < leftSize) { 
					l = item.getLeftChildren().get(i);
				}
				Object r = null;
				if (i < rightSize) { 
					r = item.getRightChildren().get(i);
				}
				// New items are built on every call with an empty message, and their own child
				// lists start empty, so hasChildren reports them as leaves.
				ReportDifferenceItem newItem = new ReportDifferenceItem(
						l, r, "");
				rval[i] = newItem;
			}
			return rval;
		} else {
		return new Object[0];
		}
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		if (element instanceof ReportDifferenceItem) {
			ReportDifferenceItem iter = (ReportDifferenceItem)element; 
			if (iter.getLeftChildren().isEmpty() && iter.getRightChildren().isEmpty()) {
				return false;
			}
		}
		// Anything that is not a difference item, such as a List, is reported as having children
		// even when getChildren would return none.
		return true;
	}

	public Object[] getElements(Object inputElement) {
		return getChildren (inputElement);
	}
}
