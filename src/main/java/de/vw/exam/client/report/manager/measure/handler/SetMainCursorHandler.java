/*
 * Starts placing the main cursor through the active chart editor's trace cursor manager. The
 * placement itself happens in that manager, and with no active editor the command does nothing.
 */
package de.vw.exam.client.report.manager.measure.handler;

import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class SetMainCursorHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ChartEditor chartEditor = (ChartEditor) RCPTools.getActiveEditor();
		if (chartEditor != null) {
			chartEditor.getTraceCursorManager().startSetMainCursor();
		}
		
		return null;
	}
}
