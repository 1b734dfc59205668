// Stands in for Nebula XYGraph's IUndoableCommand (not served by any registry).
package org.eclipse.nebula.visualization.internal.xygraph.undo;

/**
 * A step that can be undone and redone.
 */
public interface IUndoableCommand {

    /** Reverts the step. */
    void undo();

    /** Applies the step again. */
    void redo();
}
