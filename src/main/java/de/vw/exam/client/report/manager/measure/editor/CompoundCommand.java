package de.vw.exam.client.report.manager.measure.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.visualization.internal.xygraph.undo.IUndoableCommand;

/**
 * Groups several undoable commands so they undo and redo as one step. Both undo and redo run the
 * commands in the order they were added.
 */
public class CompoundCommand implements IUndoableCommand {

	private List<IUndoableCommand> cmdList = new ArrayList<IUndoableCommand>();

	public void addCommand(final IUndoableCommand command) {
		cmdList.add(command);
	}

	public boolean isEmpty() {
		return cmdList.isEmpty();
	}

	@Override
	public void undo() {
		for (IUndoableCommand cmd : this.cmdList) {
			cmd.undo();
		}
	}

	@Override
	public void redo() {
		for (IUndoableCommand cmd : this.cmdList) {
			cmd.redo();
		}		
	}
}
