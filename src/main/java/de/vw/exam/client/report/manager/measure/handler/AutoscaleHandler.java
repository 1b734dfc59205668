/*
 * Runs autoscale on the chart editor that the workbench reports as active. When no editor is
 * active it does nothing, and the command returns null either way.
 */
package de.vw.exam.client.report.manager.measure.handler;

import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * This handler call autoscale to the active editor.
 */
public class AutoscaleHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ChartEditor chartEditor = (ChartEditor) RCPTools.getActiveEditor();
		if (chartEditor != null) {
			chartEditor.autoscale();
		}
		
		return null;
	}	
}
