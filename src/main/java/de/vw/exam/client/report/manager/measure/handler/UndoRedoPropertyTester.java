/*
 * Answers the isUndoEnabled and isRedoEnabled properties from the active chart editor's canUndo
 * and canRedo. Expressions can use these answers to enable or disable the undo and redo commands.
 */
package de.vw.exam.client.report.manager.measure.handler;

import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.ui.IEditorPart;

public class UndoRedoPropertyTester extends PropertyTester {
	private static final String IS_UNDO_ENABLED = "isUndoEnabled";
	private static final String IS_REDO_ENABLED = "isRedoEnabled";
	
	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		IEditorPart activeEditor = RCPTools.getActiveEditor();
		// Both properties are false when the active editor is not a chart editor or no editor is
		// active; an unknown property name also gives false.
		if (!(activeEditor instanceof ChartEditor)) {
			return false;
		}
	
		ChartEditor chartEditor = (ChartEditor) activeEditor;
	
		if (IS_UNDO_ENABLED.equals(property)) {
			return chartEditor.canUndo();
		}
		if (IS_REDO_ENABLED.equals(property)) {
			return chartEditor.canRedo();
		}
	
		return false;
	}
}
