package de.vw.exam.client.report.manager.measure.handler;

import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * Handler which is called when the set main and trace cursor button
 * is pressed. It calls the trace cursor manager to set the cursor.
 */
public class SetTraceCursorHandler extends AbstractHandler {
	
	/**
	 * Unlike SetMainCursorHandler, this starts placing both the main and the trace cursor. With no
	 * active editor nothing happens.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ChartEditor chartEditor = (ChartEditor) RCPTools.getActiveEditor();
		if (chartEditor != null) {
			chartEditor.getTraceCursorManager().startSetMainAndTraceCursor();
		}
		
		return null;
	}	
}
