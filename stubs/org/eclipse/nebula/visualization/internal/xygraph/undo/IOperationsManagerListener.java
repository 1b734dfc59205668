// Stands in for Nebula XYGraph's IOperationsManagerListener (not served by any registry).
package org.eclipse.nebula.visualization.internal.xygraph.undo;

/**
 * Told when the undo or redo history changes.
 */
public interface IOperationsManagerListener {

    /** @param manager the manager whose history changed */
    void operationsHistoryChanged(OperationsManager manager);
}
