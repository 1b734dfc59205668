// Stands in for Nebula XYGraph's OperationsManager (not served by any registry).
package org.eclipse.nebula.visualization.internal.xygraph.undo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Undo and redo history of commands. Adding a command clears the redo history.
 */
public class OperationsManager {

    /**
     * Both stacks here grow without bound, unlike Nebula, whose manager keeps its history in
     * size-limited stacks.
     */
    private final Deque<IUndoableCommand> undoStack = new ArrayDeque<>();

    private final Deque<IUndoableCommand> redoStack = new ArrayDeque<>();

    private final List<IOperationsManagerListener> listeners = new CopyOnWriteArrayList<>();

    /** @param command an already executed command to record */
    public void addCommand(IUndoableCommand command) {
        undoStack.push(command);
        redoStack.clear();
        fireChanged();
    }

    /** Undoes the last command, if any. */
    public void undo() {
        if (!undoStack.isEmpty()) {
            IUndoableCommand command = undoStack.pop();
            command.undo();
            redoStack.push(command);
            fireChanged();
        }
    }

    /** Redoes the last undone command, if any. */
    public void redo() {
        if (!redoStack.isEmpty()) {
            IUndoableCommand command = redoStack.pop();
            command.redo();
            undoStack.push(command);
            fireChanged();
        }
    }

    /** @return the number of commands that can be undone */
    public int getUndoCommandsSize() {
        return undoStack.size();
    }

    /** @return the number of commands that can be redone */
    public int getRedoCommandsSize() {
        return redoStack.size();
    }

    /** @param listener told when the history changes */
    public void addListener(IOperationsManagerListener listener) {
        listeners.add(listener);
    }

    private void fireChanged() {
        for (IOperationsManagerListener listener : listeners) {
            listener.operationsHistoryChanged(this);
        }
    }
}
