/*
 * Orders signal-tree elements alphabetically, ignoring case: signal systems by their system
 * string, signal views by their signal's label. The viewer-based compare holds the rule. sort
 * hands it to Arrays.sort for a viewer's element array, and the Comparator<ReportModelEntity> form
 * passes a null viewer, which the rule never reads.
 */
package de.vw.exam.client.report.manager.measure.comparator;

import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Class extends the ViewerComparator and sort the SignalTreeViewer
 * 
 *
 */
public class SignalLabelComparator extends ViewerComparator implements Comparator<ReportModelEntity> {

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerComparator#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
		// e2 is cast to e1's type, so both arguments must be of the same kind. For example, "abc"
		// sorts before "ABD" because case is ignored.
		if (e1 instanceof Signalsystem) {
			Signalsystem s1 = (Signalsystem)e1;
			Signalsystem s2 = (Signalsystem)e2;
			String sig1 = s1.getSystem();
			String sig2 = s2.getSystem();
			return sig1.compareToIgnoreCase(sig2);
		}
		else if (e1 instanceof Signalview) {
			Signalview s1 = (Signalview)e1;
			Signalview s2 = (Signalview)e2;
			
			String s3 = s1.getSignal().getLabel();
			String s4 = s2.getSignal().getLabel();

			return s3.compareToIgnoreCase(s4);
		}
		else {
			// Other element types compare equal, so Arrays.sort, which is stable for objects,
			// keeps their given order.
			return 0;
		}
	}

	/**
	 * Sorts the datas from elements;
	 * @param viewer The Viewer.
	 * @param elements The datas from the viewer.
	 */
	public void sort(final Viewer viewer, Object[] elements) {
		Arrays.sort(elements, new Comparator<Object>(){
			@Override
			public int compare(Object o1, Object o2) {
				return SignalLabelComparator.this.compare(viewer, o1, o2);
			}
		});		
	}

	@Override
	public int compare(ReportModelEntity o1, ReportModelEntity o2) {
		return this.compare(null, o1, o2);
	}
}
