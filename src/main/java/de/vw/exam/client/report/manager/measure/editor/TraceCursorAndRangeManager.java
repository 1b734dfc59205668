/*
 * Connects chart cursor and axis-range events to the editor input and the toolbar. As
 * IChartListener it receives created, moved and deleted cursors and system range changes from
 * ChartComposite. It writes each into the ChartEditorInput, marks the editor dirty and, for
 * cursors, fires a tracecursor property change. The startSet methods act as toggles for cursor
 * placement, and the paths that change cursor mode or lock finish with updateToolbarButtons so the
 * toolbar matches the chart.
 */
package de.vw.exam.client.report.manager.measure.editor;

import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.Tracecursor;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.measure.editor.chartcomposite.ChartComposite;
import de.vw.exam.client.report.manager.measure.editor.chartcomposite.IChartListener;
import de.vw.exam.client.report.manager.measure.util.CursorKind;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.nebula.visualization.xygraph.figures.ZoomType;

public class TraceCursorAndRangeManager implements IChartListener {

	// to access the chartviewer
	private ChartComposite chartViewer;
	private ToolbarManager toolbarManager;
	private ChartEditor editor;

	public TraceCursorAndRangeManager(ChartComposite chartViewer,
			ToolbarManager toolbarManager, ChartEditor editor) {
		this.chartViewer = chartViewer;
		this.toolbarManager = toolbarManager;
		this.editor = editor;
	}

	/**
	 * set the lock to signal state in chartViewer and updates the toolbar
	 */
	public void setLockToSignal(boolean lock) {
        this.chartViewer.setLockToSignal( lock );
        this.toolbarManager.updateToolbarButtons(); 
    }

	public void startSetMainCursor() {
		// Choosing the mode already active turns it off: zoom is reset to NONE and both the main
		// and trace annotations are removed. Otherwise placement of the main cursor begins.
		if (chartViewer.getCurrentCursorMode() == CursorMode.MAIN) {
			editor.setZoomType(ZoomType.NONE);
			chartViewer.removeAnnotation(CursorKind.MAIN);
			chartViewer.removeAnnotation(CursorKind.TRACE);
		} else {
			chartViewer.startSetCursor(CursorMode.MAIN, CursorKind.MAIN);
		}
		toolbarManager.updateToolbarButtons();
	}

	public void startSetMainAndTraceCursor() {
		// Same toggle as startSetMainCursor, but this mode places a main cursor and then a trace
		// cursor.
		if (chartViewer.getCurrentCursorMode() == CursorMode.MAIN_AND_TRACE) {
			editor.setZoomType(ZoomType.NONE);
			chartViewer.removeAnnotation(CursorKind.MAIN);
			chartViewer.removeAnnotation(CursorKind.TRACE);
		} else {
			chartViewer.startSetCursor(CursorMode.MAIN_AND_TRACE,
					CursorKind.MAIN);
		}
		toolbarManager.updateToolbarButtons();
	}

	@Override
	public void cursorCreated(CursorKind cursorKind, double x, double y,
			String signalName) {
		// set the cursor color from the preferences prior to setCursor
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		ColorRegistry colReg = JFaceResources.getColorRegistry();
		String preferenceCursor = "MeasureviewCursorColor";
		// The preference is read and re-registered on every creation, so a changed color applies
		// to the next cursor, and it is applied before setCursor stores the cursor.
		colReg.put(preferenceCursor, StringConverter.asRGB(store.getString(preferenceCursor)));
		chartViewer.setCursorColor(colReg.get(preferenceCursor));

		setCursor(cursorKind, x, y, signalName);
		CursorMode currentCursorMode = chartViewer.getCurrentCursorMode();
		// In MAIN_AND_TRACE mode, placing the main cursor leads to placing the trace cursor next.
		// In any other non-null mode, including after the trace cursor, placement restarts with
		// the main cursor, so the chart stays ready for another click.
		if (currentCursorMode == CursorMode.MAIN_AND_TRACE
				&& cursorKind == CursorKind.MAIN) {
			chartViewer.startSetCursor(CursorMode.MAIN_AND_TRACE,
					CursorKind.TRACE);
		} else if (currentCursorMode != null) {
			chartViewer.startSetCursor(currentCursorMode, CursorKind.MAIN);
		}
		toolbarManager.updateToolbarButtons();
	}

	@Override
	public void cursorDeleted(CursorKind cursorKind) {
		// The removed cursor is passed as the event's new value.
		Tracecursor deleteTracecursor = editor.getInput().deleteTracecursor(cursorKind);
		editor.setDirty();
		fireTracecursorChangedEvent(this, deleteTracecursor);
	}

	@Override
	public void cursorMoved(CursorKind cursorKind, double newX, double newY,
			String signalName) {
		// Dependent annotations follow the new x before the moved position is stored and
		// announced.
		chartViewer.moveSlaveAnnotations(cursorKind, newX);
		setCursor(cursorKind, newX, newY, signalName);
	}

	private void setCursor(CursorKind cursorKind, double newX, double newY,
			String signalName) {
		Signalview signalview = null;
		// Without a signal name the cursor is stored with no signal view attached.
		if (signalName != null) {
			signalview = editor.getInput().getSignalview(signalName);
		}
		Tracecursor createdCursor = editor.getInput().setCursor(cursorKind, newX, newY, signalview);
		editor.setDirty();
		fireTracecursorChangedEvent(this, createdCursor);
	}

	/**
	 * Fires the PropertyChangeEvent for the tracecursor object.
	 * @param source source object of the event
	 * @param newValue
	 */
	void fireTracecursorChangedEvent(Object source, Tracecursor newValue) {
		// The old value is always null, so listeners only get the cursor that was created, moved
		// or removed.
		Activator.firePropertyChangeEvent(source, "tracecursor",
				null, newValue);
	}

	@Override
	public void signalSystemRangeChanged(String signalSystemName, double newMin, double newMax) {
		// Unlike cursor changes, a range change marks the editor dirty but fires no property
		// change event.
		editor.getInput().setSystemRange(signalSystemName, newMin, newMax);
		editor.setDirty();
	}
}
