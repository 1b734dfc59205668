/*
 * Calls redo on the active chart editor and does nothing when no editor is active. Whether a redo
 * step is available comes from the editor's canRedo, which UndoRedoPropertyTester exposes.
 */
package de.vw.exam.client.report.manager.measure.handler;

import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * This handler calls redo to the active editor.
 */
public class RedoHandler extends AbstractHandler {
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ChartEditor chartEditor = (ChartEditor) RCPTools.getActiveEditor();
		if (chartEditor != null) {
			chartEditor.redo();
		}
		return null;
	}	
}
