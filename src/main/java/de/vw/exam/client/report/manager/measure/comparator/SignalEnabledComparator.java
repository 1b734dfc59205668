package de.vw.exam.client.report.manager.measure.comparator;

import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.report.manager.measure.editor.ChartEditorInput;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Class extends the ViewerComparator and sort the SignalTreeViewer.
 * Activated signalsystems and enabled signals are sorted before the others,
 * within each group the order is by label (ignoring case).
 *
 */
public class SignalEnabledComparator extends ViewerComparator implements Comparator<ReportModelEntity> {

	private ChartEditor chartEditor = null;
	private ChartEditorInput input = null;
	
	/**
	 * @param editor ChartEditor for the input.
	 */
	public SignalEnabledComparator(ChartEditor editor) {
		this.chartEditor = editor;
		this.input = chartEditor.getInput();		
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ViewerComparator#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
		// Only e1's type is checked and e2 is cast to the same type, so both elements must be of
		// the same kind.
		if (e1 instanceof Signalsystem) {
			Signalsystem signalSystem1 = (Signalsystem)e1;
			Signalsystem signalSystem2 = (Signalsystem)e2;
			
			//activated or deactivated?
			boolean s1_active = input.getActiveSignals(signalSystem1).length > 0;
			boolean s2_active = input.getActiveSignals(signalSystem2).length > 0;
			
			if (s1_active == s2_active) {
				String s1 = signalSystem1.getSystem();
				String s2 = signalSystem2.getSystem();
				return s1.compareToIgnoreCase(s2);
			}
			else {
				// The states differ here, so the inactive one sorts after the active one. Active
				// entries come first.
				if (!s1_active) {
					return 1;
				}
				
				return -1;
			}
		}
		else if (e1 instanceof Signalview) {
			Signalview signalView1 = (Signalview)e1;
			Signalview signalView2 = (Signalview)e2;
			
			if (signalView1.getEnable().equals(signalView2.getEnable())) {
				String s1 = signalView1.getSignal().getLabel();
				String s2 = signalView2.getSignal().getLabel();
	
				return s1.compareToIgnoreCase(s2);
			}
			else {
				if (!signalView1.getEnable()) {
					return 1;
				}
				else {
					return -1;
				}
			}
		}

		// Other element types compare equal, and Arrays.sort on objects is stable, so they keep
		// their order.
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
				return SignalEnabledComparator.this.compare(viewer, o1, o2);
			}
		});		
	}

	@Override
	public int compare(ReportModelEntity o1, ReportModelEntity o2) {
		// Used as a plain Comparator without a viewer. compare never reads the viewer.
		return this.compare(null, o1, o2);
	}
}
