/*
 * Listens for "tracecursor" property changes and passes the cursor coordinates on to the chart
 * composite's tooltip. A cursor that is switched off, or a null new value, is passed as null
 * coordinates, and every other property is ignored.
 */
package de.vw.exam.client.report.manager.measure.editor;

import de.vw.exam.client.report.datamodel.Tracecursor;
import de.vw.exam.client.report.manager.measure.editor.chartcomposite.ChartComposite;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * updates the Tooltip of chart cursors according to the model changes 
 *
 */
public class CursorTooltipUpdater implements IPropertyChangeListener {
	
	private ChartComposite chartComposite;
	
	public CursorTooltipUpdater (final ChartComposite chartComp) {
		this.chartComposite = chartComp;
	}
	
	public void propertyChange(final PropertyChangeEvent event) {	
		if(event.getProperty().equals("tracecursor")) {			
			final Tracecursor tC = (Tracecursor) event.getNewValue();
			
			Double mainX = null, mainY = null;
			Double traceX = null, traceY = null;			
			
			if (tC != null && tC.getMainCursorState()) {
				mainX = tC.getMainCursorX();
				mainY = tC.getMainCursorY();
			}
			if (tC != null && tC.getTraceCursorState()) {
				traceX = tC.getTraceCursorX();
				traceY = tC.getTraceCursorY();
			} 	
			chartComposite.updateCursorTooltip(mainX, mainY, traceX, traceY);				
		} 
	}
	
	
}
