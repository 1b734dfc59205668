/*
 * Eclipse command handler shared by four toggle commands. execute first requires the active editor
 * from RCPTools to be a ChartEditor, then flips the command's toggle state through HandlerUtil,
 * then dispatches on the command id from CommandIds to the matching editor setter. Because of that
 * order, the toggle is flipped only when a chart editor is active, and execute always returns
 * null.
 */
package de.vw.exam.client.report.manager.measure.handler;

import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.report.manager.measure.util.CommandIds;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler of the chart toggle commands show grid, show nodes, show legend and lock trace cursor to
 * signal: flips the command's toggle state and applies the new state to the active chart editor.
 */
public class ChartToggleHandler extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        final IEditorPart editor = RCPTools.getActiveEditor();
        // Without a chart editor the state stays as it is, so the toolbar keeps matching the chart.
        if (!(editor instanceof ChartEditor)) {
            return null;
        }
        final ChartEditor chartEditor = (ChartEditor) editor;
        final Command command = event.getCommand();
        final String id = command.getId();
        // toggleCommandState returns the value before the toggle.
        final boolean selected = !HandlerUtil.toggleCommandState(command);
        if (CommandIds.SHOW_GRID.equals(id)) {
            chartEditor.setShowGrid(selected);
        } else if (CommandIds.SHOW_NODES.equals(id)) {
            chartEditor.setShowNodes(selected);
        } else if (CommandIds.SHOW_LEGEND.equals(id)) {
            chartEditor.setShowLegend(selected);
        } else if (CommandIds.TRACE_CURSOR_LOCKED.equals(id)) {
            // The chart may refuse a free cursor; the manager then resets the toggle to locked.
            chartEditor.getTraceCursorManager().setLockToSignal(selected);
        } else {
            // Reached only when this handler is bound to a command id other than the four handled
            // above.
            throw new IllegalArgumentException("Unsupported Command: " + id);
        }
        return null;
    }
}
