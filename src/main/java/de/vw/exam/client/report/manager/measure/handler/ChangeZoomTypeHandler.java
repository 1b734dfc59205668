package de.vw.exam.client.report.manager.measure.handler;

import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.report.manager.measure.util.CommandIds;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.nebula.visualization.xygraph.figures.ZoomType;

/**
 * This handler changes the zoom type of the active chart editor.
 */
public class ChangeZoomTypeHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Without an active editor no zoom type is changed.
		ChartEditor chartEditor = (ChartEditor) RCPTools.getActiveEditor();
		if (chartEditor != null) {
			// Set the new zoom type.
			setZoomType(chartEditor, event);
		}
	
		return null;
	}
	
	/**
	 * Set the new zoom type for the given editor.
	 * 
	 * @param editor
	 *            The editor
	 * @param event
	 *            The event whose command selects the new zoom type
	 */
	private static void setZoomType(ChartEditor editor, ExecutionEvent event) {
		// Get the current command.
		Command command = event.getCommand();
		// A missing command leaves the current zoom type unchanged.
		if (command == null) {
			return;
		}
		
		// Get the zoom type matching to the command.
		ZoomType zoomType = CommandIds.COMMAND_ZOOM_TYPE_MAP.get(command.getId());
		// Only command IDs listed in COMMAND_ZOOM_TYPE_MAP change the zoom; any other ID is
		// ignored silently rather than rejected.
		if (zoomType == null) {
			return;
		}
		
		// Set the zoom type.
		editor.setZoomType(zoomType);
	}
}
