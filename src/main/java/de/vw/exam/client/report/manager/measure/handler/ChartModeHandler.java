/*
 * Switches the active chart editor between horizontal, vertical and separate chart layouts,
 * choosing the layout from the id of the command that triggered the handler.
 */
package de.vw.exam.client.report.manager.measure.handler;

import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.report.manager.measure.editor.ChartMode;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * This handler changes the chart mode of the active chart editor.
 */
public class ChartModeHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ChartEditor chartEditor = (ChartEditor) RCPTools.getActiveEditor();
		if (chartEditor == null) {
			return null;
		}
		
		// Each of the three known command ids maps to one ChartMode; for example, the id ending in
		// mode.vertical.nonRestricted selects VERTICAL.
		ChartMode newChartMode = null;
		if ("command.report.chart.mode.horizontal.nonRestricted".equals(event.getCommand().getId())) {
			newChartMode = ChartMode.HORIZONTAL;
		} else if ("command.report.chart.mode.vertical.nonRestricted".equals(event.getCommand().getId())) {
			newChartMode = ChartMode.VERTICAL;
		} else if ("command.report.chart.mode.separate.nonRestricted".equals(event.getCommand().getId())) {
			newChartMode = ChartMode.SEPARATE;
		} else {
			// Any other command id bound to this handler ends in an exception before setChartMode
			// is reached, so the editor's mode stays unchanged.
			throw new IllegalArgumentException("Unsupported Command: " + event.getCommand().getId());
		}
		
		chartEditor.setChartMode(newChartMode);
		
		return null;
	}
}
