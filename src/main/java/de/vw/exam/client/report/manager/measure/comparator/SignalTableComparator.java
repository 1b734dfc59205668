package de.vw.exam.client.report.manager.measure.comparator;

import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.measure.preferences.ChartPreferences;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Class extends the ViewerComparator and sort the SignalTreeViewer.
 * The sort order of the signals corresponds with the order of the 
 * signal table in the chart preferences.
 * 
 *
 */
public class SignalTableComparator extends ViewerComparator implements Comparator<ReportModelEntity> {

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerComparator#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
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
			
			// Labels missing from the preference table get Integer.MAX_VALUE. They sort after
			// every listed label and among themselves by label.
			int position1 = getSignalTablePosition(s3);
			int position2 = getSignalTablePosition(s4);
			
			// Equal positions occur only for two unlisted labels or identical labels, since each
			// listed label matches exactly one index.
			if (position1 == position2) {
				return s3.compareToIgnoreCase(s4);
			}
			else if (position1 > position2) {
				return 1;
			}
			else {
				return -1;
			}
		}
		
		return 0;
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
				return SignalTableComparator.this.compare(viewer, o1, o2);
			}
		});		
	}
	
	/**
	 * Return the position from the label in the sig table (preference).<br>
	 * Integer.MAX_VALUE will be return if the label is not in the sig table.
	 * 
	 * @param labelSignal The label from the signal.
	 * @return The position of the label in the Preference sigTable.
	 */
	private int getSignalTablePosition(String labelSignal) {
		int positionSignalTable = Integer.MAX_VALUE;
		
		// The match is exact and case-sensitive, unlike the tie-break. With table {"Speed",
		// "Rpm"}, "Rpm" gets 1 but "rpm" gets Integer.MAX_VALUE.
		for (int i = 0; i < ChartPreferences.getSignalTable().length; i++) {
			//Signal gefunden, Position merken.
			if (labelSignal.compareTo(ChartPreferences.getSignalTable()[i]) == 0) {
				positionSignalTable = i;
				// Stopping at the first match gives a label listed twice its earlier position.
				break;
			}	
		}
		return positionSignalTable;
	}
	
	@Override
	public int compare(ReportModelEntity o1, ReportModelEntity o2) {
		return this.compare(null, o1, o2);
	}
}
